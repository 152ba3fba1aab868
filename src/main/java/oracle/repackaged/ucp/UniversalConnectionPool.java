package oracle.repackaged.ucp;

import java.util.Properties;

/**
 * This interface is the backbone of an Universal Connection Pool or UCP. The UCP 
 * allows for efficient storage, reuse and session sharing of connections.
 * <p>The <CODE>UniversalConnectionPool</CODE> interface defines connection 
 * pool operations such as connection borrowing, returning, and closing that
 * applies to all connection types. This interface also defines 
 * connection-specific logic such as connection-affinity and the methods that 
 * identify whether connections are harvestable or not.</p>
 * <p>Different implementations of this interface can have ability to handle
 * different database systems.</p>
 * <p>Users of UCP typically configure the pool properties, register the 
 * <CODE>ConnectionFactoryAdapter</CODE> implementation and start the pool. 
 * Typically, a single connection pool is used by an application to interact
 * with a single database instance.</p>
 * <p>The implementation of the connection factory adapter can provide the 
 * specific logic that can wrap user's connection creation and connection
 * closing logic, while implementing the ConnectionFactoryAdapter interface.</p>
 * <p>Users of UCP can gather statistics on the pool and register callbacks to
 * handle the connection harvesting. A subset of the pool properties can be
 * modified even while the pool is active. </p>
 *
 */
public interface UniversalConnectionPool
{
    /**
     * Returns a connection from the pool.
     * <p>If there is an available connection, a connection that meets the given
    specification of ConnectionRetrievalInfo is returned. If no such
    connection is available, a new connection is created.
    If no full capacity is reached, a new connection that matches the
    given information is returned. If a maximum capacity is reached,
    the call waits for the time specified with
    <CODE>setConnectionWaitTimeout</CODE>.
    if no connection is available within that period,
    the exception NoAvailableConnectionsException is returned.
    * </p>
     * 
     * @return UniversalPooledConnection
     *          The connection from the pool.
     * @exception UniversalConnectionPoolException
        * The exception
        * UniversalConnectionPoolException.NoAvailableConnectionsException is
        * thrown when no connection can be retrieved.
     */
    public UniversalPooledConnection borrowConnection(
            ConnectionRetrievalInfo info) throws UniversalConnectionPoolException;

    /**
    * Returns a connection to the pool.
    * <p>If the status of the connection is STATUS_NORMAL, returns the
    * connection to the pool as an available connection.</p>
    * <p>If the status of the connection is STATUS_CLOSE_ON_RETURN, closes the
    * connection.</p>
    * <p>If the status of the connection is STATUS_REPLACE_ON_RETURN, closes
    * the connection and creates a new connection.</p>
    * <p>If the status of the connection is STATUS_CLOSED,
    * returns an exception.</p> 
    *  @param pooledConnection 
    *           The connection to return to the pool.
    *  @exception UniversalConnectionPoolException
     */
    public void returnConnection(UniversalPooledConnection pooledConnection) 
    throws UniversalConnectionPoolException;

    /**
    * Closes the connection and updates the status to STATUS_CLOSED.
    * <p>If the status of the connection is STATUS_NORMAL, closes the connection.
    * </p>
    * <p>If the status of the connection is STATUS_CLOSE_ON_RETURN, just updates
    * the status of the connection to STATUS_CLOSED.</p>
    * <p>If the status of the connection is STATUS_REPLACE_ON_RETURN, just
    * updates the status of the connection to STATUS_CLOSED.</p>
    * <p>If the status of the connection is STATUS_CLOSED, the return is void.
    * </p>
    * @param pooledConnection
    *         The connection to close.
    * @exception UniversalConnectionPoolException
    */
    public void closeConnection(UniversalPooledConnection pooledConnection)
    throws UniversalConnectionPoolException;

    /**
    * Recreates all the connections for the connection pool properties that have
    * been changed since the creation of the connections, and for the
    * connections to pick up any membership list changes from recently
    * added and removed members.
    * <p>The status of the recycled connections are updated to STATUS_NORMAL.
    * Connections cannot be recycled if they are currently in use.
    * Therefore, existing connections are marked for recycling at their
    * appropriate time.</p>
    * @exception UniversalConnectionPoolException
    */
    public void recycle() throws UniversalConnectionPoolException;

    /**
    * Recreates all the connections for the connection pool properties that have
    * been changed since the creation of the connections.
    * <p>
    * Closes all the available connections and creates 
    * new connections. The status of the pooled connections will be updated to 
    * STATUS_NORMAL. This method does not mark any borrowed connection 
    * to be to be closed and replaced. Therefore such resources are not applicable
    * for pool population when they are returned to the pool.
    * </p> 
    * @exception UniversalConnectionPoolException
    */
    public void refresh() throws UniversalConnectionPoolException; 
    
    /**
     * Closes the connections available in the pool and sets the status of the 
     * connections to STATUS_CLOSE_ON_RETURN.
    * <p>Recovers dead connections and dead pools regardless of their
    * state and whether or not the pool is active.</p>
    * @exception UniversalConnectionPoolException
     */
    public void purge() throws UniversalConnectionPoolException;

    /**
     * Updates the various pool configurations with the new values at run-time.
    * 
    * @param properties
    *        The properties to configure this UniversalConnectionPool.
    * @exception UniversalConnectionPoolException
    */
    public void reconfigure(Properties properties)
    throws UniversalConnectionPoolException;

    /**
     * Starts the Universal Connection Pool or UCP operation and creates the
    * minimum number of connections in the pool.
    * @exception UniversalConnectionPoolException
     */
    public void start() throws UniversalConnectionPoolException; 

    /**
     * Stops the Universal Connection Pool or UCP operation and closes all the 
    * available connections in the pool.
    * @exception UniversalConnectionPoolException
     */
    public void stop() throws UniversalConnectionPoolException; 

    /**
     * Returns the name of this Universal Connection Pool.
    * @return java.lang.String 
    *          returns the name of the Universal Connection Pool 
     */
    public String getName(); 

    /**
     * Sets the name for the Universal Connection Pool.
    * @param name
    *          The name of the Universal Connection Pool.
     */
    public void setName(String name); 

    /**
    * Returns the initial number of connections for this 
    * UniversalConnectionPool.
    * @return int 
    */
    public int getInitialPoolSize(); 

    /**
     * Sets the initial number of connections for this 
    * UniversalConnectionPool.
    * @param size
    *        The number of connections to be created when the
    *        UCP is started for the first time. Specify a positive number. 
    * @exception UniversalConnectionPoolException
     */
    public void setInitialPoolSize(int size) 
    throws UniversalConnectionPoolException; 

    /**
     * Returns the minimum number of available or borrowed connections 
    * to be maintained in the UniversalConnectionPool.
    * @return int
    *         returns the minpoolsize of the Universal Connection Pool
    */
    public int getMinPoolSize(); 

    /**
     * Sets the minimum number of connections in the pool.
    * @param size
    *        The minimum number of connections which will be maintained in the
    *        UniversalConnectionPool.
    * @exception UniversalConnectionPoolException
     */
    public void setMinPoolSize(int size) throws UniversalConnectionPoolException; 

    /**
     * Returns the maximum number of connections in the available connections 
    * pool and borrowed connections pool combined.
    * <p>Once this maximum number of connections is reached, no more connections
    * will be created until the requests are met by returning connections to the 
    * UniversalConnectionPool. This limit does not apply to harvestable borrowed
    * connections. The harvestable connections can be created beyond
    * MaxPoolSize.</p>
    * @return int
    *          returns the maxpoolsize of the Universal Connection Pool
    */
    public int getMaxPoolSize(); 

  /**
   * Sets the maximum number of connections in both the available connections 
   * pool and borrowed connections pool combined.
   * <p>Once this maximum number of connections is reached, no more connections 
   * will be created until the requests are met by returning connections 
   * to the UniversalConnectionPool. This limit does not apply to the harvestable borrowed 
   * connections. The harvestable connections can be created beyond MaxPoolSize.
   * </p>
   * @param size
   *       The maximum number of connections that this UniversalConnectionPool 
   *       can maintain per instance.
   * @exception UniversalConnectionPoolException
   */
    public void setMaxPoolSize(int size) throws UniversalConnectionPoolException; 

  /**
   * Returns the time-interval which is used to check for connections that have
   * been idle in the available connections pool for more than the time 
   * specified in seconds. These connections are reclaimed by ucp. When a 
   * connection is reclaimed, it is closed and does not count towards the 
   * minPoolSize.
   * 
   * @return int 
   *          returns the timeout period for the inactive connections
   */
    public int getInactiveConnectionTimeout(); 

  /**
   * Sets the timeout for the connections in the available connections pool 
   * for the period specified in seconds.
   * <p>When a borrowed connection exceeds the timeout by idling in the
   * available connections pool, it is handled by the default logic as specified.
   * UCP removes the connections from the available connections pool and closes
   * them. Use this method to specify how frequently the inactive connections
   * are tracked.</p> 
   * @param timeout
   *        The number of seconds for checking the inactive connections in the 
   *        available pool for timeout.
   * @exception UniversalConnectionPoolException
   */
    public void setInactiveConnectionTimeout(int timeout) throws UniversalConnectionPoolException; 

  /**
   * Returns the timeout period for the abandoned connections in seconds.
   * <p>Borrowed connections exceeding this timeout are considered abandoned 
   * connections. They are tracked in the borrowed connection pool for 
   * automatic reclamation in the next timeout check interval</p>
   * @return int 
   *         returns the time period to check the abandoned connection 
   */
    public int getAbandonedConnectionTimeout(); 

  /**
   * Sets the timeout period for the abandoned connections.
   * <p>
   * Borrowed connections exceeding this timeout are considered 
   * abandoned connections. These connections are tracked in the borrowed 
   * connection pool for automatic reclamation.
   * </p>
   * @param timeout
   *        The number of seconds for checking the abandoned connections.
   * @exception UniversalConnectionPoolException
   */
    public void setAbandonedConnectionTimeout(int timeout) throws UniversalConnectionPoolException; 

  /**
   * Returns the timeout period in seconds for the connection request to wait 
   * for a free pooled connection during depletion of the available 
   * connections pool.
   * 
   * @return int
   *          returns the time period in seconds waiting for a free connection.
   */
   
    public int getConnectionWaitTimeout(); 

  /**
   * Sets the timeout period in seconds for the connection request to wait 
   * for a free pooled connection during depletion of the available connections
   * pool.
   * @param timeout
   *        The number of seconds to wait for a free connection.
   * @exception UniversalConnectionPoolException
   */
  public void setConnectionWaitTimeout(int timeout) throws UniversalConnectionPoolException;

  /**
   * Returns the inactive available connection time to live in seconds.
   * 
   * @return int 
   *          returns the time to live period of available connection.
   */
  public int getTimeToLiveConnectionTimeout(); 

  /**
   * Sets the time-to-live timeout period for an available connection in seconds.
   * <p>When a connection reaches the timeout,it is closed and removed from the 
   * available pool. Note that new connections are created to replace the
   * timed out connections to maintain the minPoolSize.</p>
   * @param timeout 
   *        The number of seconds to wait before closing the connection.
   *        A value of 0 disables this feature.
   * @exception UniversalConnectionPoolException
   */
  public void setTimeToLiveConnectionTimeout(int timeout) throws UniversalConnectionPoolException; 

  /**
   * Returns the time interval in seconds between the two consecutive 
   * checks by UCP for abandoned, inactive, and time-to-live connections. 
   * 
   * @return int 
   *          returns the time interval for lifecycle checks
   */
   
    public int getTimeoutCheckInterval(); 

  /**
  * Sets the frequency between two consecutive connection 
  * timeout checks in seconds.
  * @param interval
  *        The number of seconds between two consecutive connection timeout
  *        checks.
  * @exception UniversalConnectionPoolException
  */
   public void setTimeoutCheckInterval(int interval) throws UniversalConnectionPoolException; 

  /**
   * Returns the state of connection validation.
   * <p>Validates the connections before returning them to the pool
   * if the validation flag is true.
   * @return boolean
   *         returns if connection validation is on 
   */
    public boolean getValidateConnectionOnBorrow(); 

  /**
   * Sets the connection validation option for the connections while they are 
   * returned to the pool.
   * <p>If the connection is invalid, then the connection is closed and removed
   * from the borrowed connection pool. Note that new connections are created 
   * to replace the removed connections to maintain the minPoolSize.
   * @param validateOnBorrow
   *        When set to true, the connections are validated for liveliness before
   *        they are returned to the pool.
  */
    public void setValidateConnectionOnBorrow(boolean validateOnBorrow); 

  /**
   * Returns the harvest trigger count set on the pool.
   * <p>
   * Connection harvesting recovers connections that have 
   * been in use for a long period of time by forcefully returning them to the 
   * pool.
   * </p>
   * @return int 
   */
    public int getConnectionHarvestTriggerCount(); 

  /**
   * Sets the number of available connections below which connection
   * harvesting is triggered.
   * <p>
   * When the number of available and borrowed connections are below
   * the MaxPoolSize, and no available connections exist to serve requests, 
   * then harvestable connections can be reclaimed when the reclamation trigger 
   * with the ConnectionHarvestTriggerCount is reached. A value of zero
   * indicates disabling connection harvesting.
   * The next connection request can block for the ConnectionWaitTimeout 
   * period until a returned connection makes the reclaimed connection available 
   * for new connection requests. 
   * </p>
   * @param harvestTriggerCount
   *        The harvest trigger count
   * @exception UniversalConnectionPoolException
   */
  public void setConnectionHarvestTriggerCount(int harvestTriggerCount) throws UniversalConnectionPoolException;

  /**
   * Retrieves the maximum harvesting count set for harvesting connections.
  * @return int 
   */
    public int getConnectionHarvestMaxCount();

  /**
   * Sets the maximum number of connections to harvest when harvesting
   * is triggered.
   * @param harvestMaxCount
   *        The maximum number of connections to harvest
   * @exception UniversalConnectionPoolException
   */
  public void setConnectionHarvestMaxCount(int harvestMaxCount) throws UniversalConnectionPoolException;
  
  /**
   * Returns the number of available connections in the pool.
  * @return int 
   */
    public int getAvailableConnectionsCount(); 

  /**
   * Returns the number of borrowed connections in the pool.
  * @return int 
   */
    public int getBorrowedConnectionsCount();

    //  - Pool operation
    /**
     * Returns the UniversalConnectionPoolStatistics object.
    * @return UniversalConnectionPoolStatistics 
    *         returns the statistics of the Universal Connection Pool
    */
    public UniversalConnectionPoolStatistics getStatistics(); 

  /**
   * Returns a UniversalConnectionPoolLifeCycleState object that represents 
   * the current state of the pool.
  * @return UniversalConnectionPoolLifeCycleState 
   */
    public UniversalConnectionPoolLifeCycleState getLifeCycleState(); 

  /**
  * Used by the connection labeling callback routine to define application 
  * specific constraints. 
  * <p>The DataSource implementation derived from the connection factory adapter 
  * fails to initialize without the ConnectionRetrievalInfo object and return an 
  * UniversalConnectionPoolException.
  * The application attribute of the ConnectionRetrievalInfo object can be set to 
  * point to arbitrary resources that may be required for labeling callback routines. 
  * There is no impact on the connection pool operation by modifying the 
  * ConnectionRetrievalInfo objects after the pool is initialized. 
  * For example, the application attribute may be set to the appContexts which host
  * the resource mapping information.</p>
   */
  public ConnectionRetrievalInfo getConnectionRetrievalInfo();

  /** 
   * Used by the connection labeling callback routine to get the initial 
   * application defined connection labels.
   */
  public void setConnectionRetrievalInfo(ConnectionRetrievalInfo connectionRetrievalInfo);

  /**
   * Registers the ConnectionAffinityCallback with the ImplicitConnectionCache.
   * The callback interface sets or gets the transactional attributes for the 
   * connections in the connection pool.
   * @param connectionAffinityCallback 
   *        An instance of the implementation of the ConnectionAffinityCallback 
   *        interface.
   * @exception UniversalConnectionPoolException
   */
  public void registerConnectionAffinityCallback(ConnectionAffinityCallback connectionAffinityCallback)
  throws UniversalConnectionPoolException;
    
  /**
   * Removes the ConnectionAffinityCallback from the ImplicitConnectionCache.
   * @exception UniversalConnectionPoolException
   */
  public void removeConnectionAffinityCallback() 
  throws UniversalConnectionPoolException;

  /**
   * Registers the ConnectionLabelingCallback with the ImplicitConnectionCache.
   * The callback interface determines the relative costs of allocating 
   * connections to applications based on their labeling requirements.
   * @param connectionLabelingCallback 
   *        An instance of the implementation of the connectionLabelingCallback
   *        interface.
   * @exception UniversalConnectionPoolException
   */
  public void registerConnectionLabelingCallback(ConnectionLabelingCallback connectionLabelingCallback)
  throws UniversalConnectionPoolException;

  /**
   * Removes the ConnectionLabelingCallback from the 
   * ImplicitConnectionCache.
   * @exception UniversalConnectionPoolException
   */
  public void removeConnectionLabelingCallback() 
  throws UniversalConnectionPoolException;


    /**
    * Returns the value of time during which connection can be used
    * @return long 
    */
    public long getMaxConnectionReuseTime();
    
    /**
    * Sets the time sample for the available connections in seconds.
    * When a borrowed connection exceeds the timeout by used for the time declared 
    * it is closed and removed from the pool.
    * The current transaction blocks the closing of the connection, 
    * that will be closed later when the transaction completes.
    * @param time
    *        The max time to reuse the connection.
    *        A value of 0 ensures the connection does not expire.
    * @exception UniversalConnectionPoolException
    */
    public void setMaxConnectionReuseTime(long time) throws UniversalConnectionPoolException;     
    
    /**
    * Returns the maximum number of times a connection can be reused
    * @return int 
    */
    public int getMaxConnectionReuseCount(); 
    
    
    /**
    * The connections in the pool are closed and removed from the pools after the
    * connection use count expires
    * @param count
    *        number of times to use the connection.
    *        A value of 0 indicate connection does not expire
    * @exception UniversalConnectionPoolException
    */
    public void setMaxConnectionReuseCount(int count) throws UniversalConnectionPoolException;
}
