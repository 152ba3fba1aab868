package oracle.repackaged.ucp;

/**
 * An UniversalConnectionPoolStatistics object provides information regarding the 
 * current state of the associated Universal Connection Pool.
 *
 */
public interface UniversalConnectionPoolStatistics 
{
    /**
    * Retrieves the count of all the connections in the pool.
    * @return int 
    *        returns the total number of connections in the Universal Connection Pool 
    */
    public int getTotalConnectionsCount(); 

    /**
    * Returns the total number of available connections in the pool.
    * @return int 
    *        returns the total number of available connections in the Universal Connection Pool 
    */
    public int getAvailableConnectionsCount(); 

    /**
    * Returns the total number of borrowed connections in the pool.
    * @return int
    *       returns the total number of borrowed connections in the Universal Connection Pool 
    */
    public int getBorrowedConnectionsCount(); 

    /**
    * Returns the average number of borrowed connections in the pool.
    * @return int        
    *        returns the average number of borrowed connections in the Universal Connection Pool 
    */
    public int getAverageBorrowedConnectionsCount(); 

    /**
    * Returns the maximum number of borrowed and available connections in the pool.
    * @return int    
    *         returns the maximum number of borrowed and available connections in the Universal Connection Pool 
    */
    public int getPeakConnectionsCount(); 

    /**
    * Returns the remaining number of connections that can be created in the pool.
    * @return int    
    *        returns the remaining number of connections that can be created in the Universal Connection Pool 
    */
    public int getRemainingPoolCapacityCount(); 

    /**
    * Returns the number of labeled connections in the pool.
    * @return int    
    *        returns the number of labeled connections in the Universal Connection Pool 
    */
    public int getLabeledConnectionsCount(); 

    /**
    * Returns the number of connections created from the time the pool was 
    * created or the statistics were refreshed.
    * @return int    
    *        returns the total number of connections created in the Universal Connection Pool 
    */
    public int getConnectionsCreatedCount(); 

    /**
    * Returns the number of connections closed from the time the pool was created
    * or the statistics were refreshed.
    * @return int
    *         returns the total number of connections closed in the pool 
    */
    public int getConnectionsClosedCount(); 
  
    /**
    * Returns the average time a connection must wait before it successfully
    * borrows an available connection.
    * @return long        
    *        The average time which is measured in milliseconds
    */
    public long getAverageConnectionWaitTime(); 

  /**
    * Returns the peak time a connection must wait before it successfully
    * borrows an available connection.
    * @return long
    *         returns the peak time measured in milliseconds 
    */
    public long getPeakConnectionWaitTime(); 
  
    /**
    * Returns the number of borrowed connections that are past the timeout 
    * specified by their borrowers.
    * @return int        
    *         returns the total number of borrowed connections that are past the timeout period 
    */
    public int getAbandonedConnectionsCount(); 
  
    /**
    * Returns the number of connection requests that are waiting for a connection.
    * @return int 
    *         Return the number of connection requests that are waiting in the pool
    */
    public int getPendingRequestsCount(); 

    /**
     * Returns the value for the Cumulative Connection Wait Time. 
     * Cumulative statistics are collected from the time the pool was created.
     * @return long 
     */
    public long getCumulativeConnectionWaitTime();
    
    /**
     * Returns the value for the Cumulative Connections Borrowed Count. 
     * Cumulative statistics are collected from the time the pool was created.
     * @return long 
     */
    public long getCumulativeConnectionBorrowedCount();
    
    /**
     * Returns the value for the Cumulative Connection Use Time. 
     * Cumulative statistics are collected from the time the pool was created.
     * @return long 
     */
    public long getCumulativeConnectionUseTime();
    
    /**
     * Returns the value for the Cumulative Connection Returned Count. 
     * Cumulative statistics are collected from the time the pool was created.
     * @return long 
     */
    public long getCumulativeConnectionReturnedCount();

    /**
     * Returns the value for the Cumulative Successful Connection Wait Time. 
     * Cumulative statistics are collected from the time the pool was created.
     * @return long 
     */
    public long getCumulativeSuccessfulConnectionWaitTime();
    
    /**
     * Returns the value for the Cumulative Successful Connection Wait Count. 
     * Cumulative statistics are collected from the time the pool was created.
     * @return long 
     */
    public long getCumulativeSuccessfulConnectionWaitCount();
    
    /**
     * Returns the value for the Cumulative Failed Connection Wait Time. 
     * Cumulative statistics are collected from the time the pool was created.
     * @return long 
     */
    public long getCumulativeFailedConnectionWaitTime();
    
    /**
     * Returns the value for the Cumulative Failed Connection Wait Count. 
     * Cumulative statistics are collected from the time the pool was created.
     * @return long 
     */
    public long getCumulativeFailedConnectionWaitCount();
}
