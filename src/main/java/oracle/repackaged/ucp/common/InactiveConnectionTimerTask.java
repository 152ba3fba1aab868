/*
 * Timer task that, on each run, asks its pool to process inactive connections; the pool is fixed
 * at construction.
 */
package oracle.repackaged.ucp.common;

import java.util.logging.Logger;

import oracle.repackaged.ucp.UniversalConnectionPool;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.UCPTimerTaskImpl;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

class InactiveConnectionTimerTask extends UCPTimerTaskImpl 
{
  private static final Logger logger = UCPLoggerFactory.createLogger(oracle.repackaged.ucp.common.InactiveConnectionTimerTask.class.getCanonicalName());
  
  private final UniversalConnectionPoolBase m_connectionPool;

  InactiveConnectionTimerTask(UniversalConnectionPoolBase connectionPool)
    throws UniversalConnectionPoolException
  {
    // Null is rejected with an exception, so run never dereferences a null pool.
    if (connectionPool == null)
    {
      UniversalConnectionPoolException ucpe = UCPErrorHandler.newUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_POOL_NULL);
      logger.throwing(getClass().getName(), "InactiveConnectionTimerTask", ucpe);
      throw ucpe;
    }
    m_connectionPool = connectionPool;
  }

  public void run()
  {
    // The task holds no state of its own; all inactive-connection handling happens in the pool.
    m_connectionPool.processInactiveConnections();
  }

  /**
   * Returns the pool as the wider UniversalConnectionPool type.
   */
  UniversalConnectionPool getConnectionPool()
  {
    return m_connectionPool;
  }
}
