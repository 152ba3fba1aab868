package oracle.repackaged.ucp.util;

/**
 * TimerManager is an interface used to schedule the periodic execution of tasks.
 */
public interface TimerManager
{
  /**
   * Start the TimerManager.
   */
  public void start();

  /**
   * Indicates if TimerManager is already started or not.
   * @return true if TimerManager is already started, false otherwise.
   */
  public boolean isRunning();

  /**
   * Schedules the task for repeated fixed-delay execution.
   * Subsequent executions take place at approximately regular intervals separated by the specified period.
   * @param task the task to schedule.
   * @param delay delay in milliseconds before task is to be executed.
   * @param period time in milliseconds between successive task executions.
   * @return TimerHandle.
   */
  public TimerHandle schedule(TimerTask task, long delay, long period);

  /**
   * Schedules the task for repeated fixed-rate execution.
   * Subsequent executions take place at approximately regular intervals separated by the specified period.
   * @param task the task to schedule.
   * @param delay delay in milliseconds before task is to be executed.
   * @param period time in milliseconds between successive task executions.
   * @return TimerHandle.
   */
  public TimerHandle scheduleAtFixedRate(TimerTask task, long delay, long period);

  /**
   * Stop the TimerManager.
   */
  public void stop();
}
