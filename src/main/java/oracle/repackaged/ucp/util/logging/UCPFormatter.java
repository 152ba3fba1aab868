package oracle.repackaged.ucp.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class UCPFormatter  extends Formatter {

    @Override
    public String format (LogRecord lr) {
        String msg    = lr.getMessage();
        Level  level  = lr.getLevel();

        // Uses hh, the 12-hour clock, with no AM/PM marker, so 1 AM and 1 PM print alike.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss.SSSZ");

        StringBuffer   buffer = sdf.format(new Date( lr.getMillis()) ,
                                           new StringBuffer() ,
                                           new FieldPosition (0)).append(' ');

        buffer.append("UCP");

        buffer.append (' ').append(level.toString());
        buffer.append (" seq-").append(lr.getSequenceNumber())
              .append (",thread-").append(lr.getThreadID())
              .append (' ')
              .append (lr.getSourceClassName())
              .append ('.')
              .append (lr.getSourceMethodName())
              .append (' ')
              .append (fmtMsgParams(lr))
              .append (fmtThrown(lr))
              .append ('\n');

        return buffer.toString();
    }

    private String fmtMsgParams (LogRecord lr) {
        String    msg = lr.getMessage();
        if (msg == null) {
            return "";
        }

        StringBuilder   sb = new StringBuilder ();

        // Placeholders are matched only as braces around digits and filled in listed order, not by
        // their index; e.g. "a {1} b {0}" with params [x, y] gives "a x by".
        String[]  parts = msg.split("\\{\\d+\\}");
        Object []  params = lr.getParameters();

        int         index = 0;

        for( Object part: parts  ){
            sb.append(part);
            // Extra placeholders drop out, and a trailing placeholder at the end of the message
            // gets no value because split drops trailing empty parts.
            if ((null != params) && (params.length > index)) {
                sb.append(params[index++]);
            }
        }

        return sb.toString();
    }

    private String fmtThrown (LogRecord lr) {
        Throwable thrown = lr.getThrown();
        if (thrown == null) {
            return "";
        }

        StringWriter stringWriter = new StringWriter();
        PrintWriter  printWriter = new PrintWriter(stringWriter);
        thrown.printStackTrace(printWriter);

        // The stack trace is set on its own lines after the message.
        return (new StringBuilder()).append('\n').append(stringWriter).append('\n').toString();
    }

}
