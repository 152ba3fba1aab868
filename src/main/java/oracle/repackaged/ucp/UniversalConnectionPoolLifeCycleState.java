/*
 * Fixed set of five pool life-cycle states, each a shared constant pairing an integer code with a
 * display text; the private constructor means no other instances can be made.
 */
package oracle.repackaged.ucp;

/**
 * Defines the life cycle states of a Universal Connection Pool object.
 *
 */
public class UniversalConnectionPoolLifeCycleState 
{
  public static final String LIFE_CYCLE_STARTING_DESC = "Starting";
  public static final String LIFE_CYCLE_RUNNING_DESC  = "Running";
  public static final String LIFE_CYCLE_STOPPING_DESC = "Stopping";
  public static final String LIFE_CYCLE_STOPPED_DESC  = "Stopped";
  public static final String LIFE_CYCLE_FAILED_DESC   = "Failed";
  
  /**
   * Codes run 1 to 5 in start-to-failure order; equality compares only these codes, never the
   * description.
   */
  public static final UniversalConnectionPoolLifeCycleState LIFE_CYCLE_STARTING    = new UniversalConnectionPoolLifeCycleState(1, LIFE_CYCLE_STARTING_DESC);
  public static final UniversalConnectionPoolLifeCycleState LIFE_CYCLE_RUNNING     = new UniversalConnectionPoolLifeCycleState(2, LIFE_CYCLE_RUNNING_DESC);
  public static final UniversalConnectionPoolLifeCycleState LIFE_CYCLE_STOPPING    = new UniversalConnectionPoolLifeCycleState(3, LIFE_CYCLE_STOPPING_DESC);
  public static final UniversalConnectionPoolLifeCycleState LIFE_CYCLE_STOPPED     = new UniversalConnectionPoolLifeCycleState(4, LIFE_CYCLE_STOPPED_DESC);
  public static final UniversalConnectionPoolLifeCycleState LIFE_CYCLE_FAILED      = new UniversalConnectionPoolLifeCycleState(5, LIFE_CYCLE_FAILED_DESC);
    
   private final int    m_state;
   private final String m_desc;
  
  private UniversalConnectionPoolLifeCycleState(int state, String desc)
  {
    m_state = state;
    m_desc  = desc;
  }
  /**
   * The instanceof check rejects null and other types, and matching codes make two states equal;
   * for example, LIFE_CYCLE_RUNNING equals only a state whose getState() is 2.
   */
  public boolean equals(Object lifeCycleState)
  {
     if(!(lifeCycleState instanceof UniversalConnectionPoolLifeCycleState))
       return false;
     
     return  ((UniversalConnectionPoolLifeCycleState)lifeCycleState).getState() == m_state;      
  }
  
  /**
   * Returns the short description, for example "Running" for LIFE_CYCLE_RUNNING.
   */
  public String toString()
  {
    return m_desc;
  }
    
    /**
     * Protected, so only this package and subclasses can read the code; equals relies on it.
     */
    protected int getState()
    {
      return m_state;
    }
}
