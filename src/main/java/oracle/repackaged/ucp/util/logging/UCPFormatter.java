package oracle.repackaged.ucp.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UCPFormatter  extends Formatter {

    /** A placeholder: braces around the index of its parameter. */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)\\}");

    @Override
    public String format (LogRecord lr) {
        Level  level  = lr.getLevel();

        // Uses HH, the 24-hour clock, so 1 AM and 1 PM print apart.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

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

        // Placeholders are matched only as braces around digits and filled by their index; e.g.
        // "a {1} b {0}" with params [x, y] gives "a y b x". Parameters without a placeholder are
        // left out.
        Matcher   placeholder = PLACEHOLDER.matcher(msg);
        Object []  params = lr.getParameters();

        int         end = 0;

        while (placeholder.find()) {
            sb.append(msg, end, placeholder.start());
            int index = Integer.parseInt(placeholder.group(1));
            // Placeholders without a parameter drop out.
            if ((null != params) && (params.length > index)) {
                sb.append(params[index]);
            }
            end = placeholder.end();
        }
        sb.append(msg.substring(end));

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
