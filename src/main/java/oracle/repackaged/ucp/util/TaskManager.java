package oracle.repackaged.ucp.util;

/**
 * TaskManager is an interface used to execute tasks and retrieve their future.
 */
public interface TaskManager
{
  /**
   * Start the TaskManager.
   */
  public void start();

  /**
   * Indicates if TaskManager is already started or not.
   * @return true if TaskManager is already started, false otherwise.
   */
  public boolean isRunning();

  /**
   * Execute a Task.
   * @param task the task to execute.
   * @return TaskHandle.
   */
  public <T> TaskHandle<T> submitTask(Task<T> task);

  /**
   * Stop the TaskManager.
   */
  public void stop();
}
