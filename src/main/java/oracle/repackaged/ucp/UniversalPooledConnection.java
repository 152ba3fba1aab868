package oracle.repackaged.ucp;

import java.util.Properties;

/**
 * The UniversalPooledConnection interface represents a pooled connection
 * object that can be pooled by the UniversalConnectionPool class via a
 * ConnectionFactoryAdapter interface.
 * <p>A pooled connection is a physical connection between a Java application
 * and a data source. The status of the connection may indicate whether it is
 * a standard connection "STATUS_NORMAL",</p>
 * <p>whether to close the connection when it is returned to the pool
 * "STATUS_CLOSE_ON_RETURN",</p>
 * <p>whether to close and replace the connection when it is returned to the pool
 * "STATUS_REPLACE_ON_RETURN",</p>
 * <p>whether the connection is closed "STATUS_CLOSED",</p>
 * <p>whether the connection is determined to be bad "STATUS_BAD".</p>
 * <p>A pooled connection can either be a labeled connection or an unlabeled
 * connection. For a labeled connection, a set of labels (name/value pairs) can
 * be applied to the connection. The label (name/value pair) is used by the
 * connection labeling callback routine to determine the relative cost of the 
 * connection. When an application requests a connection, the matching 
 * connection will be returned.
 * </p>
 * 
 */
public interface UniversalPooledConnection 
{
    /** 
     * Gets the physical connection of the UniversalPooledConnection object.
     * 
     * @return Object
     *          returns the physical connection
     */
    public Object getPhysicalConnection(); 

    /** 
     * Gets the ConnectionRetrievalInfo of the UniversalPooledConnection object.
     * 
     * @return ConnectionRetrievalInfo
     *          returns the connection retrieval information object
     */
    public ConnectionRetrievalInfo getConnectionRetrievalInfo(); 

    /** 
     * Execute a heartbeat request to validate the UniversalPooledConnection 
     * object.
     * <p>This is used by the ConnectionFactoryAdapter to validate the 
     * pooled connection when it is returned to the pool.
     * </p>
     */
    public void heartbeat();

    /** 
     * Checks whether the UniversalPooledConnection object is valid.
     * @return boolean
     *          returns true if the connection is valid, or false otherwise.
     */
    public boolean isValid();

    /**
     * Checks whether the UniversalPooledConnection object is valid, waiting
     * at most the given time for the validation.
     * @param timeout
     *        how long to wait for the validation, in seconds
     * @return boolean
     *          returns true if the connection is valid, or false otherwise.
     */
    public boolean isValid(long timeout);

    /** 
     * Validates whether the physical connection of the UniversalPooledConnection
     *  object is valid.
     * <p>If the connection is invalid, an exception is thrown.
     * </p>
     * 
     */
    public void validate();

    /**
     * Returns the time at which the connection was 
    * last accessed by the current thread.
    * @return long
    *       returns the time of last access of the connection
     */
    public long getLastAccessedTime(); 

    /** 
     * Returns the UniversalPooledConnectionStatus 
     * of the UniversalPooledConnection object.
     * @return UniversalPooledConnectionStatus 
     *         returns the pooled connection status
     */
    public UniversalPooledConnectionStatus getStatus(); 

    /** 
     * Sets the UniversalPooledConnectionStatus for the UniversalPooledConnection
     * object. 
     * @param status 
     *        new UniversalPooledConnectionStatus value for the pooled connection
     * @exception UniversalConnectionPoolException          
     */
    public void setStatus(UniversalPooledConnectionStatus status) throws UniversalConnectionPoolException;

    /**
     * Sets the UniversalPooledConnectionStatus for the UniversalPooledConnection
     * object, logging the reason for the change; it does not throw.
     * @param status
     *        new UniversalPooledConnectionStatus value for the pooled connection
     * @param msg
     *        the reason for the change
     */
    public void setStatus(UniversalPooledConnectionStatus status, String msg);

    /**
     * Sets the time the available UniversalPooledConnection was added to the 
     * available connection pool.
     */
    public void setAvailableStartTime();

    /**
     * Gets the time the available UniversalPooledConnection was added to the 
     * available connection pool.
     * @return long
     *         UniversalPooledConnection available start time
     */
    public long getAvailableStartTime();

    /**
     * Sets the time the UniversalPooledConnection was added to the borrowed
     * connection pool.
     */
    public void setBorrowedStartTime();

    /**
     * Gets the time the UniversalPooledConnection was added to the 
     * borrowed connection pool.
     * @return long
     *         UniversalPooledConnection borrowed start time
     */
    public long getBorrowedStartTime();

    /**
     * Applies a label (name/value pair) to the connection. If the label already 
     * exists, the label value is updated with the specified new value. If the 
     * name is null or the value is null, an exception will be thrown.
     * @param name 
     *        name of the label
     * @param value 
     *        value for the label
     * @exception UniversalConnectionPoolException
     */
    public void applyConnectionLabel(String name, String value)
    throws UniversalConnectionPoolException;
    
    /**
     * Removes a label (name/value pair) from the connection.
     * @param name
     *        name of the label to be removed
     * @exception UniversalConnectionPoolException
     */
    public void removeConnectionLabel(String name)
    throws UniversalConnectionPoolException;
    
    /**
     * Retrieves the labels (name/value pairs) set on the connection.
     * @return Properties
     *         contains the labels set on the connection
     * @exception UniversalConnectionPoolException
     */
    public Properties getConnectionLabels()
    throws UniversalConnectionPoolException;
    
    /**
     * Removes the labels (name/value pairs) that match up with the labels that are
     * in the Properties object returned by the ConnectionRetrievalInfo object
     * and returns the remaining ones.
     * @param labels
     *        contains the labels which are not included in the disqualified
     *         set of labels
     * @return Properties
     * 			properties remaining after removing the matching labels
     * @exception UniversalConnectionPoolException
     */
    public Properties getUnmatchedConnectionLabels(Properties labels)
    throws UniversalConnectionPoolException;
    
    /**
     * Sets the connection to be harvestable. 
     * @param harvestable  
     *          flag to check whether the connection is harvestable
     * @exception UniversalConnectionPoolException
     */
    public void setConnectionHarvestable(boolean harvestable)
    throws UniversalConnectionPoolException;
    
    /**
     * Gets the connection status of harvestability.
     * @return boolean 
     */
    public boolean isConnectionHarvestable(); 
    
    /**
     * Registers the application's implementation of the 
     * ConnectionHarvestingCallback interface.
     * @param harvestingCB 
     *        An instance of the implementation of the 
     *        ConnectionHarvestingCallback interface. 
     * @exception UniversalConnectionPoolException
     */
    public void registerConnectionHarvestingCallback(
            ConnectionHarvestingCallback harvestingCB) 
    throws UniversalConnectionPoolException;
    
    /**
     * Removes the application's implementation of the 
     * ConnectionHarvestingCallback interface.
     * 
     * @exception UniversalConnectionPoolException
     */
    public void removeConnectionHarvestingCallback() 
    throws UniversalConnectionPoolException;
    
    /**
     * Gets the application's implementation of the 
     * ConnectionHarvestingCallback interface.
     * @return ConnectionHarvestingCallback
     * @exception UniversalConnectionPoolException 
     */
    public ConnectionHarvestingCallback getConnectionHarvestingCallback() 
    throws UniversalConnectionPoolException;
    
    /**
     * Registers the AbandonedConnectionTimeoutCallback to handle for abandoned 
     * connections. UCP determines whether the AbandonedConnectionTimeoutCallback has 
     * been registered by the Connection by checking if the method returns a non-null 
     * connectionTimeOutCallback object.
     * @param abandonedConnectionTimeOutCallback An instance of the 
     *        implementation of the AbandonedConnectionTimeoutCallback interface.     
     * @exception UniversalConnectionPoolException
     */
    public void registerAbandonedConnectionTimeoutCallback(
            AbandonedConnectionTimeoutCallback abandonedConnectionTimeOutCallback) 
    throws UniversalConnectionPoolException;
    
    /**
     * Removes an application's implementation of the 
     * AbandonedConnectionTimeoutCallback.
     * @exception UniversalConnectionPoolException
     */
    public void removeAbandonedConnectionTimeoutCallback() 
    throws UniversalConnectionPoolException;
    
    /**
     * Gets the application's implementation of the 
     * AbandonedConnectionTimeoutCallback for an abandoned connection.
     * @return AbandonedConnectionTimeoutCallback
     * @exception UniversalConnectionPoolException 
     */
    public AbandonedConnectionTimeoutCallback getAbandonedConnectionTimeoutCallback()
    throws UniversalConnectionPoolException;
    
    /**
     * Registers the application's implementation of the 
     * TimeToLiveConnectionTimeoutCallback interface. 
     * UCP does not maintain multiple callbacks per pool connection.
     * Multiple invocations on this interface will replace the previously 
     * registered callback with the new one passed here as a parameter. When 
     * UCP receives a callback object, it internally maintains the
     * default behavior.
     * @param timeToLiveConnectionTimeOutCallback 
     *        An instance of the implementation of the
     *        TimeToLiveConnectionTimeoutCallback interface.
     * @exception UniversalConnectionPoolException
     */
    public void registerTimeToLiveConnectionTimeoutCallback(
            TimeToLiveConnectionTimeoutCallback timeToLiveConnectionTimeOutCallback) 
    throws UniversalConnectionPoolException;
    
    /**
     * Removes the application's implementation of the 
     * TimeToLiveConnectionTimeoutCallback interface.
     * @exception UniversalConnectionPoolException
     */
    public void removeTimeToLiveConnectionTimeoutCallback() 
    throws UniversalConnectionPoolException;
    
    /**
     * Gets the application's implementation of the 
     * TimeToLiveConnectionTimeoutCallback interface.
     * @return TimeToLiveConnectionTimeoutCallback
     * @exception UniversalConnectionPoolException 
     */
    public TimeToLiveConnectionTimeoutCallback getTimeToLiveConnectionTimeoutCallback()
    throws UniversalConnectionPoolException;

    /**
     * Gets how many times the connection has been borrowed.
     * @return int
     */
    public int getConnectionReuseCounter();

    /**
     * Counts one more borrow of the connection.
     */
    public void incrementConnectionReuseCounter();

    /**
     * Gets the time from which the connection's reuse time is counted.
     * @return long
     */
    public long getConnectionReuseTimestamp();

    /**
     * Checks whether the connection may be borrowed again.
     * @param reuseTime
     *        the maximum reuse time, in seconds; 0 or less for no limit
     * @param reuseCount
     *        the maximum reuse count; 0 or less for no limit
     * @return boolean
     *          returns false once either limit is reached.
     */
    public boolean isReusable(long reuseTime, int reuseCount);
}
