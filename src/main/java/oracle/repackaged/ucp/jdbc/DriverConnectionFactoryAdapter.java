package oracle.repackaged.ucp.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.repackaged.ucp.ConnectionRetrievalInfo;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

/**
 * This class is an adapter between the UCP and a java.sql.Driver.
 */
public class DriverConnectionFactoryAdapter extends JDBCConnectionFactoryAdapter
{
	private static final Logger logger = UCPLoggerFactory.createLogger(DriverConnectionFactoryAdapter.class.getCanonicalName());
	
	protected Driver m_driver;

	protected Properties m_connectionProperties;

	// constructor
	/**
	 * Constructor - Creates a DriverConnectionFactoryAdapter that wraps java.sql.Driver.
	 * @param driver java.sql.Driver
	 * @exception UniversalConnectionPoolException if driver is null or url is null or empty
	 */
	public DriverConnectionFactoryAdapter(Driver driver, String url, Properties connectionProperties) throws UniversalConnectionPoolException
	{
		// The driver is required here; connection properties are not checked, so a null value only
		// fails later in createConnection.
		if (null == driver)
		{
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_JDBC_DRIVER_NULL);
		}
		// An empty url is rejected as well as null, because Driver.connect needs a usable url.
		if (url == null || "".equals(url)) {
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_JDBC_URL_NULL);			
		}
		m_driver = driver;
		// This replaces the base class default of an empty url.
		m_url = url;
		 
		m_connectionProperties = connectionProperties;
	}

	public Driver getDriver()
	{
		return m_driver;
	}

	// createConnection

	/**
	 * createConnection creates a connection by connecting the underlying java.sql.Driver object to the configured url.
	 * @param connectionRequestInfo an instance of JDBCConnectionRetrievalInfo object. The connection is created with the configured connection properties.
	 * @return an instance of java.sql.Connection object obtained from java.sql.Driver object.
	 * @exception UniversalConnectionPoolException if connectionRequestInfo is not an instance of JDBCConnectionRetrievalInfo or a SQLException is caught when getting the connection.
	 */
	public Object createConnection(ConnectionRetrievalInfo connectionRequestInfo) throws UniversalConnectionPoolException
	{
		// The retrieval info is only type-checked; its user and password are ignored, so
		// credentials must be in the configured properties.
		if (!(connectionRequestInfo instanceof JDBCConnectionRetrievalInfo))
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_JDBC_INVALID_CONNECTIONRETRIEVALINFO_OBJECT);

		Connection connection = null;

		try
		{
			// Each connect gets its own copy of the properties, so anything the driver changes
			// does not leak into the shared set. If the properties were null, this line throws
			// NullPointerException.
			Properties connProps = (Properties) m_connectionProperties.clone();
			connection = m_driver.connect(m_url, connProps);
		}
		catch (SQLException sqlException)
		{
			// Only SQLException is wrapped; a NullPointerException from a null properties object
			// passes through unwrapped.
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_JDBC_GETCONNECTION_EXCEPTION, sqlException);
		}

		logger.finest("connection is created successfully");

		// This may be null, because Driver.connect returns null when the driver does not accept
		// the url.
		return connection;
	}

	// closeConnection closes the connection from the java.sql.Driver

	/**
	 * closeConnection closes the underlying physical connection from the java.sql.Driver object.
	 * @param connection an instance of java.sql.Connection object.
	 * @exception UniversalConnectionPoolException if the connection object is not an instance of java.sql.Connection object or a SQLException is caught during closing the connection.
	 */
	public void closeConnection(Object connection) throws UniversalConnectionPoolException
	{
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
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_JDBC_CONNECTIONCLOSE_EXCEPTION, sqlException);
		}

		logger.finest("connection is closed successfully");
	}
}
