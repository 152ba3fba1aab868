package oracle.repackaged.ucp.jdbc.oracle;

import oracle.repackaged.ucp.common.FailoverEvent;

/**
 * This interface exposes the data of a failover event.
 */
public interface OracleFailoverEvent extends FailoverEvent
{
    // event/service formats (WITHOUT DOMAIN)
    /**
     * This constant is used to set the event type as a service event     
     */
    public static final String DATABASE_FAILOVER_EVENT_TYPE_SERVICE = "database/event/service";
    /**
     * This constant is used to set the event type as a host event     
     */
    public static final String DATABASE_FAILOVER_EVENT_TYPE_HOST = "database/event/host";
    
    /**
     * This constant is used to set the status of an event.
     */
    public static final String DATABASE_FAILOVER_STATUS_DOWN = "down";
    /**
     * This constant is used to indicate the status of the related service as not restarting.
     */
    public static final String DATABASE_FAILOVER_STATUS_NOT_RESTARTING = "not_restarting";
    /**
     * This constant is used to indicate the status of the related service as restart failed.
     */
    public static final String DATABASE_FAILOVER_STATUS_RESTART_FAILED = "restart_failed";
    /**
     * This constant is used to set the status of an event.
     */
    public static final String DATABASE_FAILOVER_STATUS_UP = "up";
    
    /**
     * This constant is used to set the status of an event.
     */
    public static final String DATABASE_FAILOVER_STATUS_NODE_DOWN = "nodedown";
    
    /**
     * Reason of a planned down event.
     */
    public static final String DATABASE_FAILOVER_REASON_PLANNED_DOWN = "user";
    
    /**
     * The behavior to MARK existing connections as 'down'.
     */
    public static final int MARK_DOWN_CONNECTION = 0;
    
    /** 
     * Choose this behavior, if you prefer to abort only the 
     * affected connections
     */
    public static final int ABORT_AND_CLOSE_CONNECTION = 1;
    
    /**
     * Gets the service name in the failover event
     * 
     * @return    A string that contains the name of the service to which this
     *              failover event relates to.  
     */
    public String getServiceName();
    
    /**
     * Gets the instance name related to this event
     * 
     * @return     A string containing the instance name that has a status change.  
     */
    public String getInstanceName();
    
    /**
     * Gets the name of the database that implements the service.
     * 
     * @return     String indicating the database that implements servicename
     */
    public String getDbUniqueName();
    
    /**
     * Gets the host name on which the event occurred.
     * 
     * @return     String indicating the host on which this event occurrred.
     */
    public String getHostName();    
    
    /**
     * Gets the status of the event, such as "down", "up", nodedown, 
     * not_restarting, and restart_failed.
     * 
     * @return     String message indicating the status. 
     */
    public String getStatus();
    
    /**
     * Gets an integer value indicating the cardinality of the service.
     * 
     * @return     Integer value, indicating cardinality of the Oracle RAC instance.
     */
    public int getCardinality();
    
    /**
     * To get information about the reason behind the event.
     * 
     */
    public String getReason();
    
    /**
     * Allows you to retrieve the source or type of this event.
     * 
     * @return     A string representing the type of this event.  
     */
    public String getEventType();
}
