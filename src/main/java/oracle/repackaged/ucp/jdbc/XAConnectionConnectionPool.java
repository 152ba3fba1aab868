/*
 * Narrows the PooledConnection pool to XAConnection objects: the get, return and close methods
 * cast or pass straight through to the parent's methods. PoolXADataSourceImpl builds it with an
 * XADataSourceConnectionFactoryAdapter, which the overridden constructor check requires.
 */
package oracle.repackaged.ucp.jdbc;

import java.util.logging.Logger;

import javax.sql.XAConnection;

import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

public class XAConnectionConnectionPool extends PooledConnectionConnectionPool {
	private static final Logger logger = UCPLoggerFactory
			.createLogger(XAConnectionConnectionPool.class.getCanonicalName());

	public XAConnectionConnectionPool(JDBCConnectionFactoryAdapter connectionFactoryAdapter)
			throws UniversalConnectionPoolException {
		super(connectionFactoryAdapter);
	}

	public XAConnection getXAConnection(JDBCConnectionRetrievalInfo connectionRetrievalInfo)
			throws UniversalConnectionPoolException {
		// The cast throws ClassCastException if the borrowed physical object is not an
		// XAConnection.
		return (XAConnection) super.getPooledConnection(connectionRetrievalInfo);
	}

	public boolean returnXAConnection(XAConnection xaConnection) throws UniversalConnectionPoolException {
		return super.returnPooledConnection(xaConnection);
	}

	public boolean closeXAConnection(XAConnection xaConnection) throws UniversalConnectionPoolException {
		return super.closePooledConnection(xaConnection);
	}

	@Override
	protected void validateConstructor(JDBCConnectionFactoryAdapter connectionFactoryAdapter)
			throws UniversalConnectionPoolException {
		// This replaces the parent's check, so any adapter that is not an
		// XADataSourceConnectionFactoryAdapter is rejected, even one that would pass the parent's
		// test.
		if (!(connectionFactoryAdapter instanceof XADataSourceConnectionFactoryAdapter)) {
			UniversalConnectionPoolException ucpe = UCPErrorHandler
					.newUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_CFA_INSTANCE_ERROR3);
			logger.throwing(this.getClass().getName(), "validateConstructor", ucpe);
			throw ucpe;
		}
	}

}
