package oracle.repackaged.ucp.common;

import java.util.logging.Logger;

import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.UniversalPooledConnection;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

/**
 * A helper class for UniversalConnectionPool
 */
public class UniversalConnectionPoolHelper
{
    private static final java.util.logging.Logger logger = UCPLoggerFactory.createLogger(UniversalConnectionPoolHelper.class.getCanonicalName());

    private UniversalConnectionPoolBase m_connectionPool;

    /**
     * constructs an instance of UniversalConnectionPoolHelper with the given
     * parent UniversalConnectionPool
     *
     * @param connectionPool a pointer to UniversalConnectionPoolBase
     */
    public UniversalConnectionPoolHelper(UniversalConnectionPoolBase connectionPool) throws UniversalConnectionPoolException
    {
        // The pool is required; every accessor below delegates to it without a null check.
        if(connectionPool == null) {
            final UniversalConnectionPoolException ucpe =
                    UCPErrorHandler.newUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_POOL_NULL);
            logger.throwing(getClass().getName(),  "UniversalConnectionPoolHelper",ucpe);
            throw ucpe;
        }
        m_connectionPool = connectionPool;
    }

    /**
     * Gets all available connections
     *
     * @return an array of UniversalPooledConnection
     */
    protected UniversalPooledConnection[] getAllAvailableConnections() {
        // Returns whatever array the pool produces; this helper adds no filtering or copying of
        // its own.
        return m_connectionPool.getAvailableConnections();
    }

    /**
     * Returns all borrowed connections
     *
     * @return              an array of UniversalPooledConnection
     */
    protected UniversalPooledConnection[] getAllBorrowedConnections() {
        return m_connectionPool.getAllBorrowedConnections();
    }

    /**
     * Returns parent UniversalConnectionPoolBase
     *
     * @return              parent UniversalConnectionPoolBase
     */
    public UniversalConnectionPoolBase getConnectionPool() {
        return m_connectionPool;
    }
}
