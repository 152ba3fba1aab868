package oracle.repackaged.ucp.jdbc;

import java.sql.SQLException;
import java.util.logging.Logger;

import oracle.repackaged.ucp.ConnectionRetrievalInfo;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.UniversalPooledConnection;
import oracle.repackaged.ucp.common.UniversalConnectionPoolImpl;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

/**
 * JDBCConnectionPool is the JDBC specific connection pool that extends the
 * UniversalConnectionPoolImpl base class.  It adds the JDBC specific settings
 * such as the SQL used to validate connections and the max statement cache size.
 * The JDBCConnectionPool class relies on the ConnectionFactory adapter supplied
 * in the constructor to hide the differences between the specifics of the
 * possible JDBC connection factories.
 */
public class JDBCConnectionPool extends UniversalConnectionPoolImpl
{
	// logger

	private static final Logger logger = UCPLoggerFactory.createLogger(JDBCConnectionPool.class.getCanonicalName());

	// members

	private String m_SQLForValidateConnection = null;

	/**
	 * Zero is the default, and setMaxStatements rejects negative values.
	 */
	private int m_maxStatements = 0;    

	/**
	 * Constructor - Creates JDBC Connection pool object using the Connection
	 * Factory.
	 *
	 * @param connectionFactoryAdapter  the ConnectionFactory Adapter to be used
	 *                                  when creating Physical connections.
	 *
	 * @exception UniversalConnectionPoolException
	 */
	public JDBCConnectionPool(JDBCConnectionFactoryAdapter connectionFactoryAdapter)throws UniversalConnectionPoolException
	{
		// The adapter is handed to the base pool, which uses it to create and close physical
		// connections.
		super(connectionFactoryAdapter);
	}

	/**
	 * setSQLForValidateConnection - sets SQL Query String that is used to
	 * validate a Physical Connection.
	 *
	 * @param SQLString the SQL Query string used to validate a connection;
	 *                  may be null, but not empty.
	 */
	public void setSQLForValidateConnection(String SQLString)
			throws SQLException
	{
		// Null is allowed and clears the query, but an empty string is rejected.
		if ((SQLString != null) && SQLString.equals(""))
		{
			// Error code 22 is shared with setMaxStatements for an invalid argument.
			SQLException sqle = UCPErrorHandler.newSQLException(UCPErrorHandler.SQL_INVALID_POOL_CONFIGURATION);
			logger.throwing(getClass().getName(), "setSQLForValidateConnection", sqle);
			throw sqle;
		}

		m_SQLForValidateConnection = SQLString;
	}

	/**
	 * getSQLForValidateConnection - returns SQL Query String that is used to
	 * validate a Physical Connection.
	 *
	 * @return SQL Query string used to validate a physical connection.
	 */
	public String getSQLForValidateConnection()
	{
		return m_SQLForValidateConnection;
	}


	/**
	 * setMaxStatements - sets max statement cache size for the physical connection
	 *
	 * @param maxStatements max statement size, must not be negative
	 */
	public void setMaxStatements(int maxStatements)throws SQLException
	{
		// Zero is allowed; only negative values are refused.
		if(maxStatements < 0)
		{
			SQLException sqle = UCPErrorHandler.newSQLException(UCPErrorHandler.SQL_INVALID_POOL_CONFIGURATION);
			logger.throwing(getClass().getName(), "setMaxStatements", sqle);
			throw sqle;
		}
		m_maxStatements = maxStatements;
	}

	/**
	 * getMaxStatements - returns the configured max statement cache size for the physical connection
	 *
	 * @return max Statement Cache Size for the physical connection
	 */
	public int getMaxStatements()
	{
		return m_maxStatements;
	}

	/**
	 * Every borrow re-applies the current statement cache size, so a change to maxStatements
	 * reaches connections that are already pooled the next time they are borrowed.
	 */
	@Override
	public UniversalPooledConnection borrowConnection(ConnectionRetrievalInfo connectionRetrievalInfo) throws UniversalConnectionPoolException
	{
		// The cast assumes the factory adapter produced JDBCUniversalPooledConnection, as
		// JDBCConnectionFactoryAdapter does.
		JDBCUniversalPooledConnection jdbcPooledConnection =
				(JDBCUniversalPooledConnection)super.borrowConnection(connectionRetrievalInfo);
		try
		{
			jdbcPooledConnection.setMaxStatements(getMaxStatements());
		}
		catch (SQLException e)
		{
			// The connection goes back to the pool before the failure is reported.
			returnConnection(jdbcPooledConnection);
			throw new UniversalConnectionPoolException(e);
		}

		return jdbcPooledConnection;
	}
}
