/*
 * A connection pool whose physical entries are PooledConnection objects, built from a
 * ConnectionPoolDataSourceConnectionFactoryAdapter or, through a subclass override of the
 * constructor check, another adapter type. Borrow, return and close delegate to the
 * JDBCConnectionPool base methods and report success as a boolean. As a ConnectionEventListener it
 * only logs close events; on an error event it detaches itself and discards the failing connection
 * from the pool.
 */
package oracle.repackaged.ucp.jdbc;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

public class PooledConnectionConnectionPool extends JDBCConnectionPool implements ConnectionEventListener {

	private static final Logger logger = UCPLoggerFactory
			.createLogger(PooledConnectionConnectionPool.class.getCanonicalName());

	public PooledConnectionConnectionPool(JDBCConnectionFactoryAdapter connectionFactoryAdapter)
			throws UniversalConnectionPoolException {
		super(connectionFactoryAdapter);
		// Runs after the base constructor and is dispatched virtually, so a subclass override
		// replaces this check instead of adding to it.
		validateConstructor(connectionFactoryAdapter);
	}

	public PooledConnection getPooledConnection(JDBCConnectionRetrievalInfo connectionRetrievalInfo)
			throws UniversalConnectionPoolException {
		// The pool entry stays with the pool; the caller gets the underlying PooledConnection, the
		// same object that returnPooledConnection and closePooledConnection take back.
		PooledConnection pc = (PooledConnection) borrowConnection(connectionRetrievalInfo).getPhysicalConnection();
		logger.finest("pooled connection was borrowed successfully");
		return pc;
	}

	public boolean returnPooledConnection(PooledConnection pooledConnection) throws UniversalConnectionPoolException {
		boolean ret = returnUsedPhysicalConnection(pooledConnection);
		// The placeholder is filled with "" or "un", producing "successfully" or "unsuccessfully".
		logger.log(Level.FINE, "pooled connection was returned {0}successfully", ret ? "" : "un");
		return ret;
	}

	public boolean closePooledConnection(PooledConnection pooledConnection) throws UniversalConnectionPoolException {
		boolean ret = closeUsedPhysicalConnection(pooledConnection);
		logger.log(Level.FINE, "pooled connection was closed {0}successfully", ret ? "" : "un");
		return ret;
	}

	protected void validateConstructor(JDBCConnectionFactoryAdapter connectionFactoryAdapter)
			throws UniversalConnectionPoolException {
		if (!(connectionFactoryAdapter instanceof ConnectionPoolDataSourceConnectionFactoryAdapter)) {
			UniversalConnectionPoolException ucpe = UCPErrorHandler
					.newUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_CFA_INSTANCE_ERROR2);
			logger.throwing(this.getClass().getName(), "validateConstructor", ucpe);
			throw ucpe;
		}
	}

	private void discardConnection(ConnectionEvent event) {
		PooledConnection jdbcPooledConnection = (PooledConnection) event.getSource();
		if (jdbcPooledConnection != null) {
			// The listener is removed first so that this connection sends no further events to the
			// pool once discarded; the discard itself is serialized on the pool instance.
			jdbcPooledConnection.removeConnectionEventListener(this);
			synchronized (this) {
				discardUsedConnection(jdbcPooledConnection);
			}
		}
		logger.fine("pooled connection was discarded successfully");
	}

	public void connectionClosed(ConnectionEvent event) {
		// A close event only logs; the connection is neither returned nor discarded here.
		logger.log(Level.FINEST, "Connection-closed event raised: {0}", event);
	}

	public void connectionErrorOccurred(ConnectionEvent event) {
		logger.log(Level.FINEST, "Connection-error event raised: {0}", event);
		discardConnection(event);
	}

}
