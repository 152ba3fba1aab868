/*
 * A pool of javax.sql.PooledConnection objects that lends out the physical PooledConnection
 * itself, then takes it back or closes it by that same object. It also acts as a JDBC connection
 * event listener. A closed event only logs, while an error event detaches this listener from the
 * source and discards the connection from the pool under the pool lock. validateConstructor
 * accepts only a ConnectionPoolDataSourceConnectionFactoryAdapter.
 */
package oracle.repackaged.ucp.jdbc.oracle;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.jdbc.ConnectionPoolDataSourceConnectionFactoryAdapter;
import oracle.repackaged.ucp.jdbc.JDBCConnectionFactoryAdapter;
import oracle.repackaged.ucp.jdbc.JDBCConnectionRetrievalInfo;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

public class OraclePooledConnectionConnectionPool extends OracleJDBCConnectionPool implements ConnectionEventListener {

	private static final Logger logger =
			UCPLoggerFactory.createLogger(OraclePooledConnectionConnectionPool.class.getCanonicalName()); 

	public OraclePooledConnectionConnectionPool(JDBCConnectionFactoryAdapter connectionFactoryAdapter)
			throws UniversalConnectionPoolException {
		super(connectionFactoryAdapter);
	}

	public PooledConnection getPooledConnection(JDBCConnectionRetrievalInfo connectionRetrievalInfo) throws UniversalConnectionPoolException
	{
		// Borrows through the pool and unwraps the physical connection, which the factory adapter
		// must have made as a PooledConnection.
		PooledConnection pc = (PooledConnection)borrowConnection(connectionRetrievalInfo).getPhysicalConnection();
		logger.finest("pooled connection was borrowed successfully");
		return pc;
	}

	public boolean returnPooledConnection(PooledConnection pooledConnection) throws UniversalConnectionPoolException{
		// The boolean comes from returnUsedPhysicalConnection; the log text inserts "" or "un",
		// giving "returned successfully" or "returned unsuccessfully".
		boolean ret = returnUsedPhysicalConnection(pooledConnection);
		logger.log(Level.FINE,"pooled connection was returned {0}successfully",ret?"":"un");
		return ret;
	}

	public boolean closePooledConnection(PooledConnection pooledConnection) throws UniversalConnectionPoolException{
		// Same pattern as returnPooledConnection, through closeUsedPhysicalConnection.
		boolean ret = closeUsedPhysicalConnection(pooledConnection);
		logger.log(Level.FINE,"pooled connection was closed {0}successfully",ret?"":"un");
		return ret;
	}

	protected void validateConstructor(JDBCConnectionFactoryAdapter connectionFactoryAdapter) throws UniversalConnectionPoolException {
		// Any other adapter type is logged through Logger.throwing and rejected with
		// UCP_COMMON_CFA_INSTANCE_ERROR2.
		if(!(connectionFactoryAdapter instanceof ConnectionPoolDataSourceConnectionFactoryAdapter)){
			UniversalConnectionPoolException ucpe = UCPErrorHandler.newUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_CFA_INSTANCE_ERROR2);
			logger.throwing(getClass().getName(),"validateConstructor",ucpe);
			throw ucpe;
		}
	}

	private void discardConnection(ConnectionEvent event){
		PooledConnection jdbcPooledConnection = (PooledConnection) event.getSource();
		// A null source skips the discard, yet the success message below is still logged.
		if(jdbcPooledConnection != null){
			// The listener is detached before the discard, so no further events from this
			// connection reach the pool.
			jdbcPooledConnection.removeConnectionEventListener(this);
			synchronized(this)
			{
				discardUsedConnection(jdbcPooledConnection);
			}
		}
		logger.fine("pooled connection was discarded successfully");
	}

	@Override
	public void connectionClosed(ConnectionEvent event) {
		// No pool action is taken on a closed event; the connection stays where it is.
		logger.log(Level.FINEST,"Connection-closed event raised: {0}",event);
	}

	@Override
	public void connectionErrorOccurred(ConnectionEvent event) {
		logger.log(Level.FINEST,"Connection-error event raised: {0}",event);
		discardConnection(event);
	}
}
