package oracle.repackaged.ucp.util;

import java.util.concurrent.Callable;

/**
 * Task represents a task that may be executed by an Executor.
 */
public interface Task <T> extends Callable<T>
{
  /**
   * Called when task is deregistered from the TaskManager.
   * Resources allocated by the task may be deallocated.
   */
  public void release();
}
