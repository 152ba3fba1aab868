package oracle.repackaged.ucp.util.logging;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UCPLoggerFactory {
    
    private static final Logger    logger = Logger.getLogger(UCPLoggerFactory.class.getCanonicalName());

    /** The parent of the library's loggers, which are named after their classes. */
    public static final String LIBRARY_LOGGER_NAME = "oracle.repackaged.ucp";
    
    public static Logger createLogger(String name) {
                
        return Logger.getLogger(name);
    }
    
    
    
    /**
     * Changes the library's parent logger and every root handler, which affects output from all
     * loggers going through those handlers.
     */
    public static synchronized void setLogLevel (Level newLogLevel) {
        try {
            Logger.getLogger(LIBRARY_LOGGER_NAME).setLevel(newLogLevel);
            // A null level resets that logger to inherit but leaves handler levels
            // unchanged.
            if (newLogLevel != null) {
                Handler[] logHandler = Logger.getLogger("").getHandlers();
                for (int i = 0; i < logHandler.length; i++) {
                    logHandler[i].setLevel(newLogLevel);
                }
            }
        } catch (Exception e) {
            logger.log(Level.FINEST, "setLogLevel", e);
        }
    }


    public static Level getLogLevel() {
        // Returns null when no level is set explicitly on the library's parent logger.
        return(Logger.getLogger(LIBRARY_LOGGER_NAME).getLevel());
    }
}
