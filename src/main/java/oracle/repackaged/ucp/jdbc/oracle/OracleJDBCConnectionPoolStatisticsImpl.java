/*
 * Extends the base JDBC pool statistics with affinity, runtime load-balancing and FCF figures,
 * read on demand from the given pool. Nothing is cached, so each getter reflects the pool's RAC
 * manager at call time and, like the pool's own getters, needs that manager to exist.
 */
package oracle.repackaged.ucp.jdbc.oracle;

import oracle.repackaged.ucp.jdbc.JDBCConnectionPoolStatisticsImpl;

public class OracleJDBCConnectionPoolStatisticsImpl extends JDBCConnectionPoolStatisticsImpl implements
OracleJDBCConnectionPoolStatistics
{
	
	private final OracleJDBCConnectionPool m_ocp;
	
	public OracleJDBCConnectionPoolStatisticsImpl(OracleJDBCConnectionPool ocp)
	{
		super(ocp);
		m_ocp = ocp;
	}
	
	public long getSuccessfulAffinityBasedBorrowCount() {
		return m_ocp.getSuccessfulAffinityBasedBorrowCount();
	}

	public long getFailedAffinityBasedBorrowCount() {
		return m_ocp.getFailedAffinityBasedBorrowCount();
	}

	public long getSuccessfulRCLBBasedBorrowCount() {
		return m_ocp.getSuccessfulRCLBBasedBorrowCount();
	}

	public long getFailedRCLBBasedBorrowCount() {
		return m_ocp.getFailedRCLBBasedBorrowCount();
	}	

	public String getFCFProcessingInfo() {
		return m_ocp.getFCFProcessingInfo();
	}
	
    /**
     * Appends to the base text as ", (Name=value)" groups. Each getter is read separately, so the
     * five values need not come from one consistent moment.
     */
    public String toString()
    {
        return new StringBuilder()
        .append(super.toString()).append(", ")
        .append("(SuccessfulAffinityBasedBorrowCount=").append(getSuccessfulAffinityBasedBorrowCount()).append("), ")
        .append("(FailedAffinityBasedBorrowCount=").append(getFailedAffinityBasedBorrowCount()).append("), ")
        .append("(SuccessfulRCLBBasedBorrowCount=").append(getSuccessfulRCLBBasedBorrowCount()).append("), ")
        .append("(FailedRCLBBasedBorrowCount=").append(getFailedRCLBBasedBorrowCount()).append("), ")
        .append("(FCFProcessingInfo=").append(getFCFProcessingInfo()).append(")")
        .toString();
    }
}
