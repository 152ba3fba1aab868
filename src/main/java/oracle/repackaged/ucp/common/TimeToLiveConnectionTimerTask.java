/*
 * A timer task that, each time it runs, hands control to its pool to process time-to-live
 * timeouts. The constructor refuses a null pool, so run always has a pool to call. The pool can be
 * read back through the public pool interface type.
 */
package oracle.repackaged.ucp.common;

import java.util.logging.Logger;

import oracle.repackaged.ucp.UniversalConnectionPool;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.UCPTimerTaskImpl;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

class TimeToLiveConnectionTimerTask extends UCPTimerTaskImpl
{

    /** logger */
    private static final java.util.logging.Logger logger = UCPLoggerFactory
            .createLogger(TimeToLiveConnectionTimerTask.class
                    .getCanonicalName());

    private final UniversalConnectionPoolBase m_connectionPool;

    TimeToLiveConnectionTimerTask(
            UniversalConnectionPoolBase connectionPool)
            throws UniversalConnectionPoolException
    {
        if (connectionPool == null)
        {
            final UniversalConnectionPoolException ucpe = UCPErrorHandler
                    .newUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_POOL_NULL);

            // The exception is logged as thrown from the constructor before it is raised.
            logger.throwing(getClass().getName(),
                    "TimeToLiveConnectionTimerTask", ucpe);

            throw ucpe;
        }
        m_connectionPool = connectionPool;
    }

    @Override
    public void run()
    {
        // All timeout handling is done by the pool; this task only provides the trigger, so how
        // often it fires depends on whoever schedules it.
        m_connectionPool.processTimeToLiveTimeout();
    }

    UniversalConnectionPool getConnectionPool()
    {
        return m_connectionPool;
    }

}
