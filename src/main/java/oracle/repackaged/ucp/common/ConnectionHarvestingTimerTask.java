/*
 * Timer task that, each time it runs, asks its pool to process connection harvesting; the pool is
 * fixed at construction.
 */
package oracle.repackaged.ucp.common;

import java.util.logging.Logger;

import oracle.repackaged.ucp.UniversalConnectionPool;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.UCPTimerTaskImpl;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

class ConnectionHarvestingTimerTask extends UCPTimerTaskImpl
{
  private static final Logger logger = UCPLoggerFactory.createLogger(oracle.repackaged.ucp.common.ConnectionHarvestingTimerTask.class.getCanonicalName());
  
  private final UniversalConnectionPoolBase m_connectionPool;

  ConnectionHarvestingTimerTask(UniversalConnectionPoolBase connectionPool)
    throws UniversalConnectionPoolException
  {
    // A null pool is rejected here with an exception, so run never dereferences null.
    if (connectionPool == null)
    {
      UniversalConnectionPoolException ucpe = UCPErrorHandler.newUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_POOL_NULL);
      logger.throwing(getClass().getName(), "ConnectionHarvestingTimerTask", ucpe);
      throw ucpe;
    }
    m_connectionPool = connectionPool;
  }

  public void run()
  {
    // All harvesting work happens in the pool; the task only forwards the timer tick.
    m_connectionPool.processConnectionHarvesting();
  }

  UniversalConnectionPool getConnectionPool()
  {
    return m_connectionPool;
  }
}
