package oracle.repackaged.ucp.util;

import java.util.concurrent.Future;

/**
 * UCPTaskBase is the task type run by the worker thread pool: subclasses put their work in run().
 * The task manager hands each submitted task its Future, so that release() can cancel it.
 */
public abstract class UCPTaskBase implements Task<Object>
{
  /**
   * Volatile, so release() on any thread sees the Future set by the task manager.
   */
  private volatile Future<?> m_future = null;

  public abstract void run();

  public Object call()
  {
    run();
    return null;
  }

  public void setFuture(Future<?> future)
  {
    m_future = future;
  }

  public void release()
  {
    // This is read once, so the null check and cancel() act on the same Future. Before a Future is
    // set there is nothing to cancel.
    Future<?> future = m_future;
    if (null != future)
      future.cancel(true);
  }
}
