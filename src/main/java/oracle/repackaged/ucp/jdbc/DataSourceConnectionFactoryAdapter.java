package oracle.repackaged.ucp.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.repackaged.ucp.ConnectionRetrievalInfo;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

/**
 * This class is an adapter between the UCP and a javax.sql.DataSource.
 */
public class DataSourceConnectionFactoryAdapter extends JDBCConnectionFactoryAdapter
{
	private static final Logger logger = UCPLoggerFactory.createLogger(DataSourceConnectionFactoryAdapter.class.getCanonicalName());

	protected DataSource m_dataSource;

	// constructors

	/**
	 * Constructor - Creates a DataSourceConnectionFactoryAdapter that wraps javax.sql.DataSource.
	 * @param dataSource javax.sql.DataSource
	 * @exception UniversalConnectionPoolException if dataSource is null.
	 */
	public DataSourceConnectionFactoryAdapter(DataSource dataSource) throws UniversalConnectionPoolException
	{
		// A null DataSource is rejected at construction, so every later call can use m_dataSource
		// without a null check.
		if (null == dataSource)
		{
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_JDBC_DATASOURCE_NULL);
		}

		m_dataSource = dataSource;
	}

	public DataSource getDataSource()
	{
		return m_dataSource;
	}

	// createConnection

	/**
	 * createConnection creates a connection by getting a connection from the underlying javax.sql.DataSource object.
	 * @param connectionRequestInfo an instance of ConnectionRetrievalInfo object. Currently, user and password are only used to get a Connection.
	 * @return an instance of java.sql.Connection object obtained from javax.sql.DataSource object.
	 * @exception UniversalConnectionPoolException if connectionRequestInfo is not an instance of JDBCConnectionRetrievalInfo or a SQLException is caught when getting the connection.
	 */
	public Object createConnection(ConnectionRetrievalInfo connectionRequestInfo) throws UniversalConnectionPoolException
	{
		// cast the ConnectionRetrievalInfo to JDBCConnectionRetrievalInfo to get the information for getConnection
		if (!(connectionRequestInfo instanceof JDBCConnectionRetrievalInfo))
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_JDBC_INVALID_CONNECTIONRETRIEVALINFO_OBJECT);

		// This cast is only reached after the type check above, because that check throws on any
		// other type.
		JDBCConnectionRetrievalInfo jdbcConnectionRequestInfo = (JDBCConnectionRetrievalInfo) connectionRequestInfo;

		Connection connection = null;

		try
		{
			// User and password are passed on as given, nulls included; labels on the retrieval
			// info play no part in creating the connection.
			connection = m_dataSource.getConnection(jdbcConnectionRequestInfo.getUser(), jdbcConnectionRequestInfo.getPassword());
		}
		catch (SQLException sqlException)
		{
			// This is the same create-failure error as the Driver adapter, with the SQLException
			// kept as the cause.
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_JDBC_GETCONNECTION_EXCEPTION, sqlException);
		}

		logger.finest("connection is created successfully");

		return connection;
	}

	// closeConnection closes the connection from the DataSource

	/**
	 * closeConnection closes the underlying physical connection from the DataSource object.
	 * @param connection an instance of java.sql.Connection object.
	 * @exception UniversalConnectionPoolException if the connection object is not an instance of java.sql.Connection object or a SQLException is caught during closing the connection.
	 */
	public void closeConnection(Object connection) throws UniversalConnectionPoolException
	{
		// A null connection fails this check too and raises error 258.
		if (!(connection instanceof Connection))
		{
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_JDBC_INVALID_PROXY_CONNECTIONTYPE);
		}

		Connection javaSQLConnection = (Connection) connection;

		try
		{
			javaSQLConnection.close();
		}
		catch (SQLException sqlException)
		{
			// Error 255 is shared with the other adapters for any failure while closing.
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_JDBC_CONNECTIONCLOSE_EXCEPTION, sqlException);
		}

		logger.finest("connection is closed successfully");
	}
}
