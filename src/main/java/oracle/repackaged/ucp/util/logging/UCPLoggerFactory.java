package oracle.repackaged.ucp.util.logging;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UCPLoggerFactory {
    
    private static final Logger    logger = Logger.getLogger(UCPLoggerFactory.class.getCanonicalName());
    
    public static Logger createLogger(String name) {
                
        return Logger.getLogger(name);
    }
    
    
    
    /**
     * Changes the "oracle.ucp" logger and every root handler, which affects output from all
     * loggers going through those handlers.
     */
    public static synchronized void setLogLevel (Level newLogLevel) {
        try {
            Logger.getLogger("oracle.ucp").setLevel(newLogLevel);
            // A null level resets the "oracle.ucp" logger to inherit but leaves handler levels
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
        // Returns null when no level is set explicitly on "oracle.ucp".
        return(Logger.getLogger("oracle.ucp").getLevel());
    }
}
