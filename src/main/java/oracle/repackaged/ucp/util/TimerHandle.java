package oracle.repackaged.ucp.util;

/**
 * TimerHandle store the necessary resources to manage the task schedule and cancel the task schedule.
 */
public interface TimerHandle
{
  /**
   * Cancel the Task schedule related to this handle.
   */
  public void cancel();
}
