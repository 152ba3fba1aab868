package oracle.repackaged.ucp.util;

/**
 * Implementations are handed to a TimerManager, which calls run on each scheduled execution.
 */
public interface TimerTask
{
  /**
   * This is the action to be performed by this timer task.
   */
  public void run();
}
