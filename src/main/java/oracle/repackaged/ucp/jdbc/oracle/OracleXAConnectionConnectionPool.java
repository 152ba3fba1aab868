/*
 * A pool of XA connections: it adds XAConnection-typed get, return and close methods over the
 * parent's pooled-connection calls. It rejects any factory adapter that is not an
 * XADataSourceConnectionFactoryAdapter.
 */
package oracle.repackaged.ucp.jdbc.oracle;

import java.util.logging.Logger;

import javax.sql.XAConnection;

import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.jdbc.JDBCConnectionFactoryAdapter;
import oracle.repackaged.ucp.jdbc.JDBCConnectionRetrievalInfo;
import oracle.repackaged.ucp.jdbc.XADataSourceConnectionFactoryAdapter;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

/**
 * This class implements an ConnectionPool that manages XAConnection objects
 */
public class OracleXAConnectionConnectionPool extends OraclePooledConnectionConnectionPool 
{
    private static final Logger logger = UCPLoggerFactory.createLogger(OracleXAConnectionConnectionPool.class.getCanonicalName());

    public OracleXAConnectionConnectionPool(JDBCConnectionFactoryAdapter connectionFactoryAdapter)
                                     throws UniversalConnectionPoolException
    {
        super(connectionFactoryAdapter);
    }

    public XAConnection getXAConnection(JDBCConnectionRetrievalInfo connectionRetrievalInfo)
                                 throws UniversalConnectionPoolException
    {
        // The cast is unchecked here, so the connection the parent returns must be an XAConnection
        // or this throws ClassCastException.
        return (XAConnection)super.getPooledConnection(connectionRetrievalInfo);
    }

    public boolean returnXAConnection(XAConnection xaConnection)  throws UniversalConnectionPoolException
    {
        return super.returnPooledConnection(xaConnection);
    }

    public boolean closeXAConnection(XAConnection xaConnection)
                              throws UniversalConnectionPoolException
    {
        return super.closePooledConnection(xaConnection);
    }

    /**
     * Validates that a connection factory adapter is of the proper type for this implementation of a connection pool
     * @param   connectionFactoryAdapter  connection factory adapter to be validated
     */
    protected void validateConstructor(JDBCConnectionFactoryAdapter connectionFactoryAdapter)
                                throws UniversalConnectionPoolException
    {
        // A wrong adapter type is logged through Logger.throwing and then thrown as
        // UCP_COMMON_CFA_INSTANCE_ERROR3, so the pool cannot be built around a non-XA factory.
        if (!(connectionFactoryAdapter instanceof XADataSourceConnectionFactoryAdapter))
        {
            UniversalConnectionPoolException ucpe = UCPErrorHandler.newUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_CFA_INSTANCE_ERROR3);
            logger.throwing(getClass().getName(), "validateConstructor", ucpe);
            throw ucpe;
        }
    }
}
