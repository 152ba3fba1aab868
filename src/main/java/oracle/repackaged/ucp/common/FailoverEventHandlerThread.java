/*
 * Contract for a thread that passes failover events to a Failoverable target, with a readable and
 * settable terminate flag and Thread-style run, start and join methods.
 */
package oracle.repackaged.ucp.common;

import oracle.repackaged.ucp.UniversalConnectionPoolException;

public interface FailoverEventHandlerThread
{
  public abstract void handleEvent(FailoverEvent event)
    throws UniversalConnectionPoolException;

  abstract public void run();

  abstract public void start();

  public abstract Failoverable getFailoverableObject();

  public abstract void setFailoverableObject(Failoverable failoverableObject)
    throws UniversalConnectionPoolException;

  public abstract boolean isTerminate();

  public abstract void setTerminate(boolean terminate);
  
  public abstract void join()
    throws InterruptedException;

}
