/*
 * Gives the JDBC connection factory adapters a shared URL field and wraps each raw connection a
 * subclass creates in a JDBCUniversalPooledConnection bound to the owning pool.
 */
package oracle.repackaged.ucp.jdbc;

import oracle.repackaged.ucp.ConnectionRetrievalInfo;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.UniversalPooledConnection;
import oracle.repackaged.ucp.common.ConnectionFactoryAdapterBase;

/**
 * JDBCConnectionFactoryAdapter provides an adapter between the UniversalConnectionPool
 * and the ConnectionFactory objects.  For example javax.sql.DataSource,
 * javax.sql.ConnectionPoolDataSource and java.sql.Driver.
 */
public abstract class JDBCConnectionFactoryAdapter extends ConnectionFactoryAdapterBase
{
    /**
     * Starts empty; DriverConnectionFactoryAdapter sets it after rejecting null or empty, while
     * setUrl stores any value unchecked.
     */
    protected String m_url = "";

    public void initializeUrlFromConnectionFactory(){}

    public String getUrl()
    {
        return m_url;
    }

    public void setUrl(String url)
    {
        m_url = url;
    }

	@Override
	public UniversalPooledConnection createPooledConnection(Object connection,
			ConnectionRetrievalInfo connectionRequestInfo)
			throws UniversalConnectionPoolException {

		// The cast assumes the pool on this adapter is a JDBCConnectionPool, and the failover flag
		// is read for each new connection.
		JDBCConnectionPool jdbccp =
				(JDBCConnectionPool)getUniversalConnectionPool();
		
		return new JDBCUniversalPooledConnection(jdbccp, connection, 
				connectionRequestInfo, jdbccp.isFailoverEnabled());

	}
}
