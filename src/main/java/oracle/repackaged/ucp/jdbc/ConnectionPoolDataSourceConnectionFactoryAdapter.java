package oracle.repackaged.ucp.jdbc;

import java.sql.SQLException;
import java.util.logging.Logger;

import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

import oracle.repackaged.ucp.ConnectionRetrievalInfo;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

/**
 * This class is an adapter between the UniversalConnectionPool and a javax.sql.ConnectionPoolDataSource.
 */
public class ConnectionPoolDataSourceConnectionFactoryAdapter extends JDBCConnectionFactoryAdapter
{
	// logger

	private static final Logger logger = UCPLoggerFactory.createLogger(ConnectionPoolDataSourceConnectionFactoryAdapter.class.getCanonicalName());

	// ConnectionPoolDataSource

	protected ConnectionPoolDataSource m_connectionPoolDataSource;

	// constructor

	/**
	 * Constructor - creates a ConnectionPoolDataSourceConnectionFactoryAdapter with ConnectionPoolDataSource
	 * @param connectionPoolDataSource an instance of ConnectionPoolDataSource.
	 */
	public ConnectionPoolDataSourceConnectionFactoryAdapter(ConnectionPoolDataSource connectionPoolDataSource) throws UniversalConnectionPoolException
	{
		// A null ConnectionPoolDataSource is rejected here, so createConnection never dereferences
		// a null factory.
		if (null == connectionPoolDataSource)
		{
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_JDBC_CONNECTIONPOOLDATASOURCE_NULL);
		}
		m_connectionPoolDataSource = connectionPoolDataSource;
	}

	// getConnectionPoolDataSource

	public ConnectionPoolDataSource getConnectionPoolDataSource()
	{
		return m_connectionPoolDataSource;
	}

	// createConnection

	/**
	 * createConnection creates a pooled connection from the ConnectionPoolDataSource object.
	 * @param connectionRequestInfo an instance of ConnectionRetrievalInfo object. Currently, user and password are only used to get a Connection.
	 * @return an instance of javax.sql.PooledConnection object obtained from ConnectionPoolDataSource object.
	 * @exception UniversalConnectionPoolException if connectionRequestInfo is not an instance of JDBCConnectionRetrievalInfo
	 * or a SQLException is caught when getting the connection.
	 */
	public Object createConnection(ConnectionRetrievalInfo connectionRequestInfo) throws UniversalConnectionPoolException
	{
		// cast the ConnectionRetrievalInfo to JDBCConnectionRetrievalInfo to get the information for getConnection
		if (!(connectionRequestInfo instanceof JDBCConnectionRetrievalInfo))
		{
			// Any other ConnectionRetrievalInfo type is rejected before the cast below, because
			// only JDBCConnectionRetrievalInfo carries the user and password.
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_JDBC_INVALID_CONNECTIONRETRIEVALINFO_OBJECT);
		}
		JDBCConnectionRetrievalInfo jdbcConnectionRequestInfo = (JDBCConnectionRetrievalInfo) connectionRequestInfo;
		PooledConnection pooledConnection = null;
		try
		{
			// create a pooled connection
			pooledConnection = m_connectionPoolDataSource.getPooledConnection(jdbcConnectionRequestInfo.getUser(), jdbcConnectionRequestInfo.getPassword());
			// add the connection pool as ConnectionEventListener of the pooled connection
			Object connectionPool = getUniversalConnectionPool();
			// The listener is registered only when the owning pool is itself a
			// ConnectionEventListener; otherwise the pooled connection gets no listener and the
			// pool hears no close or error events from it.
			if (connectionPool != null && connectionPool instanceof ConnectionEventListener)
			{
				pooledConnection.addConnectionEventListener((ConnectionEventListener) connectionPool);
			}
		}
		catch (SQLException sqlException)
		{
			// The SQLException is kept as the cause. If getPooledConnection fails, no listener was
			// added and nothing is returned.
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_JDBC_CONNECTIONPOOLDATASOURCE_SQLEXCEPTION, sqlException);
		}
		logger.fine("pooled connection created successfully");
		// This returns the PooledConnection itself, not a logical Connection; callers get the
		// logical handle from it.
		return pooledConnection;
	}

	// closeConnection closes the connection from the ConnectionPoolDataSource

	/**
	 * closeConnection closes the underlying physical connection from the Connection.
	 * @param connection an instance of javax.sql.PooledConnection object
	 * @exception UniversalConnectionPoolException if connection is not an instance of PooledConnection or a SQLException is caught when closing the connection.
	 */
	public void closeConnection(Object connection) throws UniversalConnectionPoolException
	{
		// A null argument also fails this check, so closing null raises error 254 rather than a
		// NullPointerException.
		if (!(connection instanceof PooledConnection))
		{
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_JDBC_INVALID_CONNECTIONTYPE);
		}
		PooledConnection pooledConnection = (PooledConnection) connection;
		// remove the connection pool as ConnectionEventListener from the pooled connection
		Object connectionPool = getUniversalConnectionPool();
		// The listener is removed before close so the pool does not get close events for a
		// connection it is discarding on purpose.
		if (connectionPool != null && connectionPool instanceof ConnectionEventListener)
		{
			pooledConnection.removeConnectionEventListener((ConnectionEventListener) connectionPool);
		}
		try
		{
			pooledConnection.close();
		}
		catch (SQLException sqlException)
		{
			// If close fails, the listener has already been removed, so the pool no longer tracks
			// events from this connection.
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_JDBC_CONNECTIONCLOSE_EXCEPTION, sqlException);
		}
		logger.fine("pooled connection is closed successfully");
	}
}
