package oracle.repackaged.ucp.jdbc.oracle;

 /**
  * Read-only view of one RAC instance; percent and status change only through the package-private
  * setters of RACInstanceImpl.
  */
 public interface RACInstance {
    /**
     * gets the database service name
     * @return database service name
     */
    public String getService();
    
    /**
     * gets RAC instance name
     * @return RAC instance name
     */
    public String getInstance();
    
    /**
     * gets name of host where the instance is running
     * @return name of host where the instance is running
     */
    public String getHost();
    
    /**
     * gets database unique name
     * @return database unique name
     */
    public String getDatabase();
    
    /**
     * gets relative percentage that new connections should be sent to this instance
     * @return relative percentage that new connections should be sent to this instance
     */
    public int getPercent();
    
    /**
     * returns the instance status according to a load balancing advisory event
     * @return the instance status according to a load balancing advisory event
     */
    public OracleLoadBalancingEvent.InstanceStatus getInstanceStatus();
}
