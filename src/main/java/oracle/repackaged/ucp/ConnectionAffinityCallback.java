package oracle.repackaged.ucp;

/**
*  Set of classes and functions which handle transactions with UCP. UCP handles 
*  the creation, maintenance and termination of transactions. Custom logic can 
*  also be implemented.
*/
public interface ConnectionAffinityCallback 
{
  /**
   * This method attaches the context-based object to the current thread. 
   * 
   * @param context
   *          The transaction specific context-based object 
   * @return boolean 
   *         Indicates if the context-based object is successfully added to the current thread
   */
  public boolean setConnectionAffinityContext(Object context);
  
  /**
   * This method either retrieves an already attached context-based object or creates a new context-based object. 
   * In getting an exact match, the context-based object is returned to the caller. If not found, the method 
   * will attempt to create one and returns the same to the caller.
   *  
   * 
   * @return Object
   *         The attached context-based object
   */
  public Object getConnectionAffinityContext();
  
  /**
   * Sets the affinity policy: web session based, transaction based or data based.
   * 
   * @param policy
   *          The selected affinity policy
   */
  public void setAffinityPolicy(AffinityPolicy policy);
  
  /**
   * Retrieves the current affinity policy type.
   * 
   * @return AffinityPolicy
   *          the current policy type
   */
  public AffinityPolicy getAffinityPolicy();
  
  /**
   * The three policies a callback can report through setAffinityPolicy and getAffinityPolicy.
   * Being a Java enum, each policy has exactly one instance, so callers may compare with ==, and
   * renaming a constant breaks any lookup by name through valueOf.
   */
  public enum AffinityPolicy {
    WEBSESSION_BASED_AFFINITY, TRANSACTION_BASED_AFFINITY, DATA_BASED_AFFINITY};
}
