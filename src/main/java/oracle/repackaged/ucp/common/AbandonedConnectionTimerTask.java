/*
 * Timer task bound to one pool at construction. Each run delegates to that pool's
 * abandoned-connection processing, and a package-private getter returns the bound pool.
 */
package oracle.repackaged.ucp.common;

import java.util.logging.Logger;

import oracle.repackaged.ucp.UniversalConnectionPool;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.UCPTimerTaskImpl;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

/**
 * Abandoned Connection Timer Task
 */
class AbandonedConnectionTimerTask extends UCPTimerTaskImpl
{
    private static final Logger logger =
            UCPLoggerFactory.createLogger(AbandonedConnectionTimerTask.class.getCanonicalName());

    private final UniversalConnectionPoolBase m_connectionPool; 

    /**
     * Constructor
     * @param connectionPool
     * @throws UniversalConnectionPoolException
     */
    AbandonedConnectionTimerTask(UniversalConnectionPoolBase connectionPool) throws UniversalConnectionPoolException
    {
        // A null pool is rejected at construction, logged through throwing and then thrown, so run
        // never has to guard against a missing pool.
        if (connectionPool == null)
        {
                UniversalConnectionPoolException ucpe = UCPErrorHandler.newUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_POOL_NULL);
                logger.throwing(getClass().getName(), "AbandonedConnectionTimerTask", ucpe);
                throw ucpe;
        }
        m_connectionPool = connectionPool;
    }
    

    @Override
    public void run()
    {
        // Unlike the metrics task, no try block wraps this call, so any unchecked exception from
        // processing propagates to whatever invokes the task.
        m_connectionPool.processAbandonedConnections();
    }

    /**
     * Returns the associated connection pool
     * @return the associated connection pool
     */
    UniversalConnectionPool getConnectionPool()
    {
        return m_connectionPool;
    }
}
