package oracle.repackaged.ucp.jdbc;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.Referenceable;
import javax.naming.spi.ObjectFactory;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

import oracle.repackaged.ucp.NoAvailableConnectionsException;
import oracle.repackaged.ucp.UniversalConnectionPoolAdapter;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.jdbc.oracle.OracleXAConnectionConnectionPool;
import oracle.repackaged.ucp.jdbc.oracle.OracleXADataSourceConnectionFactoryAdapter;
import oracle.repackaged.ucp.jdbc.proxy.XAConnectionProxyFactory;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

/**
 * XA variant of the pool data source. The plain getConnection methods always fail, and every
 * borrow goes through getXAConnection.
 */
public class PoolXADataSourceImpl extends PoolDataSourceImpl
		implements PoolXADataSource, Serializable, Referenceable, ObjectFactory, UniversalConnectionPoolAdapter {
	private static final Logger logger = UCPLoggerFactory.createLogger(PoolXADataSourceImpl.class.getCanonicalName());
	private XADataSource m_xaDataSource = null;

	@Override
	protected void createPoolWithDefaultProperties() throws SQLException {
		String className = getClass().getName();
		// errCode records which step failed. It is 27 if the configured factory is not an
		// XADataSource, and 1 if building the pool fails.
		int errCode = UCPErrorHandler.SQL_FACTORY_INSTANCE;
		try {
			// Throws ClassCastException when the connection factory is not an XADataSource; this
			// is reported with code 27.
			m_xaDataSource = (XADataSource) m_connectionFactory;
			logger.finest("XADataSource is set");
			errCode = UCPErrorHandler.SQL_CANNOT_BUILD_POOL;
			// Factory classes named under oracle.jdbc get the Oracle-specific adapter and pool,
			// and all others get the generic XA ones.
			if (m_connectionFactoryClassName != null && m_connectionFactoryClassName.startsWith("oracle.jdbc")) {
				OracleXADataSourceConnectionFactoryAdapter ocfa = new OracleXADataSourceConnectionFactoryAdapter(
						m_xaDataSource);
				m_cp = new OracleXAConnectionConnectionPool(ocfa);
				// The adapter needs a back-reference to the pool, which only exists after the pool
				// is built with that adapter.
				ocfa.setUniversalConnectionPool(m_cp);
			} else {
				XADataSourceConnectionFactoryAdapter cfa = new XADataSourceConnectionFactoryAdapter(m_xaDataSource);
				m_cp = new XAConnectionConnectionPool(cfa);
				cfa.setUniversalConnectionPool(m_cp);
			}
			logger.fine("connection pool is created");
		} catch (Exception e) {
			logger.throwing(className, "cannot build pool", e);
			UCPErrorHandler.throwSQLException(errCode, e);
		}
	}

	/**
	 * Not supported on an XA data source; always fails. Use getXAConnection
	 * instead.
	 */
	@Override
	public Connection getConnection() throws SQLException {
		logger.finest("PoolXADataSourceImpl.getConnection() is disabled");
		UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_DISABLED_METHOD, null);
		// Unreachable; throwSQLException always throws, and the return only satisfies the
		// compiler.
		return null;

	}

	/**
	 * Not supported on an XA data source; always fails. Use getXAConnection
	 * instead.
	 * 
	 * @param username the connection user name
	 * @param password the connection password
	 * 
	 * @return never returns normally.
	 * 
	 * @throws SQLException
	 */
	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		logger.finest("PoolXADataSourceImpl.getConnection() is disabled");
		UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_DISABLED_METHOD, null);
		return null;

	}

	/**
	 * Not supported on an XA data source; always fails. Use getXAConnection
	 * instead.
	 * 
	 * @param labels connection pool labels
	 * 
	 * @return never returns normally.
	 * 
	 * @throws SQLException
	 */
	@Override
	public Connection getConnection(Properties labels) throws SQLException {
		logger.finest("PoolXADataSourceImpl.getConnection() is disabled");
		UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_DISABLED_METHOD, null);
		return null;

	}

	/**
	 * Not supported on an XA data source; always fails. Use getXAConnection
	 * instead.
	 * 
	 * @param username the connection user name
	 * @param password the connection password
	 * @param labels   connection pool labels
	 * 
	 * @return never returns normally.
	 * 
	 * @throws SQLException
	 */
	@Override
	public Connection getConnection(String username, String password, Properties labels) throws SQLException {
		logger.finest("PoolXADataSourceImpl.getConnection() is disabled");
		UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_DISABLED_METHOD, null);
		return null;
	}

	/**
	 * Gets a connection to instance associated with this PoolXADataSource object,
	 * starting the pool if needed.
	 * 
	 * @return an XAPooledConnection object
	 * 
	 * @throws SQLException
	 */
	public XAConnection getXAConnection() throws SQLException {
		// Delegates with the configured user and password and no labels.
		return getXAConnection(getUser(), getPassword(), null);
	}

	/**
	 * Gets a connection to instance associated with this PoolXADataSource object,
	 * starting the pool if needed.
	 * 
	 * @param user     the connection user name
	 * @param password the connection password
	 * 
	 * @return an XAPooledConnection object
	 * 
	 * @throws SQLException
	 */
	public XAConnection getXAConnection(String user, String password) throws SQLException {
		return getXAConnection(user, password, null);
	}

	/**
	 * Gets a connection to instance associated with this PoolXADataSource object,
	 * starting the pool if needed.
	 * 
	 * @param labels connection pool labels
	 * 
	 * @return an XAPooledConnection object
	 * 
	 * @throws SQLException
	 */
	public XAConnection getXAConnection(Properties labels) throws SQLException {
		return getXAConnection(getUser(), getPassword(), labels);
	}

	/**
	 * Gets a connection to instance associated with this PoolXADataSource object,
	 * starting the pool if needed.
	 * 
	 * @param username the connection user name
	 * @param password the connection password
	 * @param labels   connection pool labels
	 * 
	 * @return an XAPooledConnection object
	 * 
	 * @throws SQLException
	 */
	public XAConnection getXAConnection(String username, String password, Properties labels) throws SQLException {
		// Starts the pool on first use, so the first borrow may pay the cost of creating the pool.
		startPool();

		XAConnection xaconn = null;
		try {
			JDBCConnectionRetrievalInfo jdbcconnRetrievalInfo = new JDBCConnectionRetrievalInfo(username, password,
					labels);
			JDBCUniversalPooledConnection jdbcPooledConnection = (JDBCUniversalPooledConnection) m_cp
					.borrowConnection(jdbcconnRetrievalInfo);
			// apply the pool's current maxStatements value to the borrowed connection
			jdbcPooledConnection.setMaxStatements(m_cp.getMaxStatements());
			// The caller gets a proxy tied to the pool, not the raw physical XAConnection.
			xaconn = (XAConnection) XAConnectionProxyFactory.createConnectionProxy(m_cp, jdbcPooledConnection);
		} catch (NoAvailableConnectionsException e) {
			UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_NO_AVAIL_CONN_ERROR, e);
		} catch (UniversalConnectionPoolException e) {
			UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_CANNOT_GET_CONNECTION, e);
		}
		// Never null on a normal return; every failure path throws first.
		return xaconn;
	}

}
