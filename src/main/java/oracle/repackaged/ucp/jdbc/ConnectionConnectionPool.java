package oracle.repackaged.ucp.jdbc;

import java.sql.Connection;
import java.util.logging.Logger;

import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

/**
 * An implementation of JDBCConnectionPool for the ConnectionFactory case (i.e. While using a ConnectionFactory to set up the pool).
 */
public class ConnectionConnectionPool extends JDBCConnectionPool
{
	// logger

	private static final Logger logger = UCPLoggerFactory.createLogger(ConnectionConnectionPool.class.getCanonicalName());

	// Constructors

	/**
	 * Constructor - Creates a ConnectionConnectionPool object using the Connection Factory
	 */
	public ConnectionConnectionPool(JDBCConnectionFactoryAdapter jcfa) throws UniversalConnectionPoolException
	{
		// The superclass is built before the adapter type is checked, so an unsupported adapter is
		// still handed to the base pool before this constructor throws.
		super (jcfa);
		// Only DataSource and Driver adapters are accepted, because those factories yield plain
		// java.sql.Connection objects that getConnection can cast.
		if (!((jcfa instanceof DataSourceConnectionFactoryAdapter) || (jcfa instanceof DriverConnectionFactoryAdapter)))
		{
			UniversalConnectionPoolException ucpe = UCPErrorHandler.newUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_CFA_INSTANCE_ERROR1);

			logger.throwing(getClass().getName(), "ConnectionConnectionPool", ucpe);

			throw ucpe;
		}
	}

	// getConnection

	/**
	 * getConnection - Gets a physical Connection from the pool
	 */
	public Connection getConnection(JDBCConnectionRetrievalInfo cri) throws UniversalConnectionPoolException
	{
		// The cast assumes the adapter's createConnection returned a java.sql.Connection, which
		// the constructor's adapter check is there to guarantee.
		Connection conn = (Connection) borrowConnection(cri).getPhysicalConnection();

		logger.finest("connection borrowed succesfully");

		return conn;
	}

	// returnConnection

	/**
	 * returnConnection - Returns a physical Connection to the pool
	 */
	public boolean returnConnection(Connection conn) throws UniversalConnectionPoolException
	{
		boolean res = returnUsedPhysicalConnection(conn);

		logger.finest("connection returned succesfully");

		return res;
	}

	// closeConnection

	/**
	 * closeConnection - Closes a physical Connection in the pool.
	 */
	public boolean closeConnection(Connection conn) throws UniversalConnectionPoolException
	{
		boolean res = closeUsedPhysicalConnection(conn);

		logger.finest("connection closed succesfully");

		return res;
	}
}
