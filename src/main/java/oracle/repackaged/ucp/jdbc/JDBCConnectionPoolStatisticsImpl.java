/*
 * Binds JDBC pool statistics to a JDBCConnectionPool, adding nothing to the inherited statistics
 * behaviour.
 */
package oracle.repackaged.ucp.jdbc;

import oracle.repackaged.ucp.common.UniversalConnectionPoolStatisticsImpl;

public class JDBCConnectionPoolStatisticsImpl extends UniversalConnectionPoolStatisticsImpl implements
		JDBCConnectionPoolStatistics {

	protected JDBCConnectionPoolStatisticsImpl(JDBCConnectionPool cp) {
		super(cp);
	}

}
