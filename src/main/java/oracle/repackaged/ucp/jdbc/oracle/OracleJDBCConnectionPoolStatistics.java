package oracle.repackaged.ucp.jdbc.oracle;

import oracle.repackaged.ucp.jdbc.JDBCConnectionPoolStatistics;

/**
 * Adds affinity and runtime load-balancing borrow counters and FCF processing info to the base
 * JDBC pool statistics. Each method returns a count or a text summary rather than a snapshot
 * object.
 */
public interface OracleJDBCConnectionPoolStatistics extends JDBCConnectionPoolStatistics {
	
	/**
	 * This method reports the number of borrow requests that are successful 
	 * because connection affinity is used to get the connections instead of 
	 * having to create new connections.
	 *
	 * @return long
	 */
	public long getSuccessfulAffinityBasedBorrowCount();
	
	/**
	 * This method reports the number of borrow requests that are unsuccessful 
	 * because connection affinity is used and no suitable connection can be 
	 * found.
	 *
	 * @return long
	 */
	public long getFailedAffinityBasedBorrowCount() ;
	
	/**
	 * This method reports the number of borrow requests that are successful 
	 * because runtime connection load balancing is used to find connections.
	 *
	 * @return long
	 */
	public long getSuccessfulRCLBBasedBorrowCount();
	
	/**
	 * This method reports the number of borrow requests that are unsuccessful 
	 * because runtime connection load balancing is used and no suitable 
	 * connection can be found.
	 *
	 * @return long
	 */
	public long getFailedRCLBBasedBorrowCount();
	
	/**
	 * This method reports the statistics on the server side message 
	 * processing for the Fast Connection Failover (FCF).
	 *
	 * @return String
	 */
	public String getFCFProcessingInfo();

}
