/*
 * Single instance of the base pool manager, created lazily and handed out through a synchronized
 * static accessor. The private constructor stops other code from making a second one.
 */
package oracle.repackaged.ucp.admin;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

/**
 * Universal Connection Pool Manager implementation
 */
public class UniversalConnectionPoolManagerImpl extends UniversalConnectionPoolManagerBase
{
    private static final Logger logger =
            UCPLoggerFactory.createLogger(UniversalConnectionPoolManagerImpl.class.getCanonicalName());
      
    /**
     * Null until the first call to the accessor; only that synchronized method reads or writes it.
     */
    private static UniversalConnectionPoolManagerImpl poolManagerInstance = null;

    /**
     * Private constructor
     */
    private UniversalConnectionPoolManagerImpl()
    {

    }

    /**
     * Instantiate or obtain a Universal Connection Pool Manager
     * @return an instance of UniversalConnectionPoolManager
     * @throws UniversalConnectionPoolException
     */
    public static synchronized UniversalConnectionPoolManager getUniversalConnectionPoolManager()
            throws UniversalConnectionPoolException
    {
        // Class-level synchronization makes this check and the creation atomic, so concurrent
        // first callers all receive the same instance.
        if (poolManagerInstance == null)
        {
            poolManagerInstance = new UniversalConnectionPoolManagerImpl();
        }
        logger.log(Level.FINEST,"returns {0}", poolManagerInstance);
        return poolManagerInstance;
    }
}
