package oracle.repackaged.ucp.util;

/**
 * TaskManagerException is a wrapper for the exception
 * thrown by the Task.
 */
public class TaskManagerException extends Exception
{
  /**
   * Kept in this field rather than passed to the superclass; toString and getCause read it here.
   */
  private Throwable cause;

  public TaskManagerException(Throwable cause)
  {
    this.cause = cause;
  }

  /**
   * Describes the exception that occurred when running the Task.
   * @return String
   */
  public String toString()
  {
    // Throws NullPointerException when the cause given to the constructor was null.
    return "Task manager Exception: " + cause.toString();
  }

  /**
   * Gets the cause of this exception.
   * In the case of Throwable thrown by Task,
   * will return the originator of the exception
   * thrown by the Task.
   * @return Throwable
   */
  public Throwable getCause()
  {
    return cause;
  }
}
