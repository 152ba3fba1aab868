/*
 * Parses the UTF-8 body of an ONS database event into the fields of an OracleFailoverEventImpl.
 * The body is split on '{', '}', space and '=', and those characters are kept as tokens. A token
 * that follows '=' is the value of the most recent other token. Keys, compared ignoring case, are
 * copied through the inherited setters.
 */
package oracle.repackaged.ucp.jdbc.oracle;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

class ONSDatabaseFailoverEvent extends OracleFailoverEventImpl {
    private static final Logger logger = UCPLoggerFactory.createLogger(ONSDatabaseFailoverEvent.class.getCanonicalName());
    
    private static final String ONS_FAILOVER_EVENT_DELIMITER = "{} =";

    ONSDatabaseFailoverEvent(String eventType, byte[] eventBody) throws UniversalConnectionPoolException {
        super(eventType);
        logger.log(Level.FINEST, "eventType: {0}, eventBody: {1}", new Object[]{eventType, new String(eventBody)});
        StringTokenizer strTokens = null;
        try {
            strTokens = new StringTokenizer(new String(eventBody, "UTF-8"), ONS_FAILOVER_EVENT_DELIMITER, true);
        } catch (UnsupportedEncodingException e) {
            logger.log(Level.FINEST, "tokenizer encoding", e);
        }
        String st = null;
        String val = null;
        String key = null;

        // Trace for "VERSION=1.0 instance=Inst1 card=2": the tokens are VERSION, =, 1.0, space,
        // instance, =, Inst1, and so on. They give version 1.0 (accepted), instance name inst1 and
        // cardinality 2. Each space token becomes the key but matches nothing.
        while (strTokens.hasMoreTokens()) {
            val = null;
            st = strTokens.nextToken();
            if (st.equals("=") && strTokens.hasMoreTokens()) {
                val = strTokens.nextToken();
            } else {
                key = st;
            }
            if (key.equalsIgnoreCase("version") && val != null) {
                // Any version other than "1.0" stops parsing, and fields already set from earlier
                // pairs stay set.
                if (!val.equals("1.0")) {
                    logger.log(Level.FINEST, "Invalid Event version {0}", val);
                    break;
                }
            } else if (key.equalsIgnoreCase("service") && val != null) {
                setServiceName(val);
            } else if (key.equalsIgnoreCase("instance") && val != null && !val.equals(" ")) {
                setInstanceName(val.trim().toLowerCase());
            } else if (key.equalsIgnoreCase("database") && val != null) {
                setDbUniqueName(val.trim().toLowerCase());
            } else if (key.equalsIgnoreCase("host") && val != null) {
                setHostName(val.trim().toLowerCase());
            } else if (key.equalsIgnoreCase("status") && val != null) {
                setStatus(val);
            } else if (key.equalsIgnoreCase("card") && val != null) {
                try {
                    // A non-numeric card value is logged, and the cardinality is left unchanged.
                    setCardinality(Integer.parseInt(val));
                } catch (NumberFormatException nfe) {
                    logger.log(Level.FINEST, "setting cardinality", nfe);
                }
            } else if (key.equalsIgnoreCase("reason") && val != null) {
                setReason(val.trim().toLowerCase());
            }
        }
        strTokens = null;
    }

}
