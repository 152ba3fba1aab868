/*
 * Thread base that forwards each failover event to a Failoverable fixed at construction and leaves
 * run to subclasses. The target setter rejects null with an exception. The terminate flag is a
 * volatile field that other threads can set through setTerminate.
 */
package oracle.repackaged.ucp.common;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

public abstract class FailoverEventHandlerThreadBase extends Thread implements FailoverEventHandlerThread
{
   private static final Logger logger = UCPLoggerFactory.createLogger(oracle.repackaged.ucp.common.FailoverEventHandlerThreadBase.class.getCanonicalName());

  
  /**
   * Volatile, so a run loop reading it with no synchronization sees setTerminate from another
   * thread.
   */
  private volatile boolean m_terminate = false;
  private Failoverable m_failoverableObject;

  public FailoverEventHandlerThreadBase(Failoverable failoverableObject)
    throws UniversalConnectionPoolException
  {
    // The constructor goes through the null-checking setter, so construction fails with an
    // exception rather than leaving a null target for handleEvent to dereference.
    setFailoverableObject(failoverableObject);
    // As a daemon, this thread does not keep the JVM running once all non-daemon threads end; it
    // must be marked before start, as Thread requires.
    setDaemon(true);
  }
  
  @Override
  public void handleEvent(FailoverEvent event)
    throws UniversalConnectionPoolException
  {
    m_failoverableObject.handleFailoverEvent(event);
  }
  
  @Override
  abstract public void run();
  
  @Override
  public Failoverable getFailoverableObject()
  {
    return m_failoverableObject;
  }

  @Override
  public void setFailoverableObject(Failoverable failoverableObject)
    throws UniversalConnectionPoolException
  {
    logger.log(Level.FINEST, "failoverableObject: {0}", failoverableObject);

    if (failoverableObject == null)
    {
      UniversalConnectionPoolException ucpe = UCPErrorHandler.newUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_POOL_FAILOVERABLE_NULL);
      logger.throwing(getClass().getName(), "setFailoverableObject", ucpe);
      throw ucpe;
    }
    m_failoverableObject = failoverableObject;
  }

  @Override
  public boolean isTerminate()
  {
    return m_terminate;
  }
  
  @Override
  public void setTerminate(boolean terminate)
  {
    logger.finest(terminate ? "true" : "false");

    m_terminate = terminate;
  }
}
