package oracle.repackaged.ucp.jdbc;

import oracle.repackaged.ucp.UniversalConnectionPoolStatistics;

/**
 * This interface provides statistics for the JDBC connection pool.
 */
public interface JDBCConnectionPoolStatistics extends UniversalConnectionPoolStatistics
{
}
