package oracle.repackaged.ucp.util;

/**
 * TaskHandle represent an handle to the result
 * of a previously submitted for execution task.
 */
public interface TaskHandle <T>
{
  /**
   * Get the task related to this handle.
   * @return the task.
   */
  public Task getTask();

  /**
   * Wait for the task completion.
   * @param timeout how long to wait for the task.
   * @return T the result of the task.
   * @exception TaskManagerException the exception thrown by the task.
   */
  public T get(long timeout) throws TaskManagerException;

}
