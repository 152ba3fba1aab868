/*
 * Wraps a pooled physical JDBC object, either a Connection or a PooledConnection, and checks
 * whether it still works. validate picks a check from the pool's validation SQL: with SQL it runs
 * that statement, and without it asks the driver's isValid by reflection, falling back to
 * isClosed; a failed check marks the entry bad. Both checks get a Connection through
 * getSQLConnection and pass it to closeLogicalConnection in a finally block, which closes only
 * handles taken from a PooledConnection. The maxStatements value is only stored here;
 * PoolXADataSourceImpl copies the pool's value into it on each borrow.
 */
package oracle.repackaged.ucp.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.PooledConnection;

import oracle.repackaged.ucp.ConnectionRetrievalInfo;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.UniversalPooledConnectionStatus;
import oracle.repackaged.ucp.common.FailoverableUniversalPooledConnectionBase;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

public class JDBCUniversalPooledConnection extends FailoverableUniversalPooledConnectionBase {
	private static final Logger logger = UCPLoggerFactory.createLogger(JDBCUniversalPooledConnection.class.getCanonicalName());
	private final JDBCConnectionPool m_cp;
	private int m_maxStatements = 0;

	public JDBCUniversalPooledConnection(JDBCConnectionPool connectionPool, Object connection, ConnectionRetrievalInfo connectionRetrievalInfo, boolean connectionFailoverEnabled)
			throws UniversalConnectionPoolException {
		super(connectionPool, connection, connectionRetrievalInfo, connectionFailoverEnabled);
		m_cp = connectionPool;
	}

	@Override
	public void validate() {
		boolean isConnectionValid;
		String SQLString = m_cp.getSQLForValidateConnection();
		// A null or an empty SQL string both select the driver check. A valid result leaves the
		// status unchanged; only a failed check sets STATUS_BAD.
		if (SQLString == null || SQLString.equals(""))
			isConnectionValid = validateConnectionWithoutSQL();
		else
			isConnectionValid = validateConnectionWithSQL(SQLString);
		if (!isConnectionValid)
			setStatus(UniversalPooledConnectionStatus.STATUS_BAD, "connection is invalid");
	}

	private boolean validateConnectionWithSQL(String sqlExpression) {
		Connection conn = null;
		Statement stmt;
		boolean valid = false;
		try {
			try {
				// A SQLException from getting the handle or creating the statement counts as
				// invalid instead of propagating.
				conn = getSQLConnection(getPhysicalConnection());
				stmt = conn.createStatement();
			} catch (SQLException e) {
				logger.log(Level.FINEST, "creating statement", e);
				return false;
			}

			try {
				// Whatever the statement returns is ignored; the connection is valid only if
				// execute throws no SQLException.
				stmt.execute(sqlExpression);
				valid = true;
			} catch (SQLException e) {
				logger.log(Level.FINEST, "executing SQL expression", e);
				return false;
			} finally {
				try {
					stmt.close();
				} catch (SQLException e) {
					logger.log(Level.FINEST, "closing statement", e);
				}
			}
			return true;
		} finally {
			closeLogicalConnection(conn);
			// Runs on every return path, so the logged state reflects whether execute succeeded.
			logger.log(Level.FINEST, "connection is {1} and validated using \"{0}\"", new Object[] { sqlExpression, valid ? "valid" : "invalid" });
		}

	}

	private boolean validateConnectionWithoutSQL() {
		Connection conn = null;
		boolean valid = false;
		try {
			try {
				conn = getSQLConnection(getPhysicalConnection());
			} catch (SQLException e) {
				logger.log(Level.FINEST, "getting connection", e);
				return false;
			}

			try {
				// isValid is looked up by reflection so that drivers lacking it still work; under
				// JDBC a timeout of 0 means no time limit. Assigning inside the return lets the
				// finally block log the result.
				return valid = ((Boolean) conn.getClass().getMethod("isValid", int.class).invoke(conn, 0));
			} catch (Throwable e) {
				// A driver without isValid support is not worth logging; fall back to isClosed
				if (!(e instanceof NoSuchMethodException) && !(e instanceof AbstractMethodError)) {
					logger.log(Level.FINEST, "validating connection", e);
					if (null != e.getCause())
						logger.log(Level.FINEST, "cause", e.getCause());
				}
			}

			try {
				// Reached when isValid is missing or failed in any way; an open connection is then
				// treated as valid.
				return valid = !conn.isClosed();
			} catch (SQLException ea) {
				logger.log(Level.FINEST, "checking connection", ea);
				return false;
			}
		} finally {
			closeLogicalConnection(conn);
			logger.log(Level.FINEST, "connection is {0}", new Object[] { valid ? "valid" : "invalid" });
		}
	}

	/**
	 * Closes the logical handle that getSQLConnection opened on a PooledConnection; a plain
	 * Connection is the physical one and stays open.
	 */
	private void closeLogicalConnection(Connection conn) {
		if (conn != null && getPhysicalConnection() instanceof PooledConnection)
			try {
				conn.close();
			} catch (SQLException e) {
				logger.log(Level.FINEST, "closing logical connection", e);
			}
	}

	public Connection getSQLConnection(Object physicalConnection) throws SQLException {
		Connection c = null;
		// physicalConnection must be non-null, since toString is called on it for the log. An
		// object that is neither a Connection nor a PooledConnection yields null.
		logger.log(Level.FINEST, "physicalConnection: {0}", physicalConnection.toString());
		if (physicalConnection instanceof Connection)
			c = (Connection) physicalConnection;
		else if (physicalConnection instanceof PooledConnection)
			c = ((PooledConnection) physicalConnection).getConnection();
		return c;
	}

	@Override
	protected void initFailoverParameters() throws UniversalConnectionPoolException {
	}

	public int getMaxStatements() {
		return m_maxStatements;
	}

	/**
	 * Sets a new maximum statements count for the connection.
	 * 
	 * @param maxStatements the new count
	 * @throws SQLException
	 */
	public synchronized void setMaxStatements(int maxStatements) throws SQLException {
		logger.log(Level.FINEST, "maxStatements: {0}", maxStatements);
		m_maxStatements = maxStatements;
	}

}
