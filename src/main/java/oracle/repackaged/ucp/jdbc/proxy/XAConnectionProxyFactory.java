/*
 * Handles calls on proxies over XA physical connections, extending JDBCConnectionProxyFactory and
 * the pool connection interfaces it lists. createConnectionProxy takes the physical connection
 * from the pooled connection and builds a proxy over the interfaces createInterfaces gives for it,
 * with a new instance of this class as handler. setProxiedConnection accepts only an XAConnection,
 * and the post-invoke hook returns results unchanged.
 */
package oracle.repackaged.ucp.jdbc.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.XAConnection;

import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.jdbc.ConnectionWithAbandonedTimeout;
import oracle.repackaged.ucp.jdbc.ConnectionWithTimeToLiveTimeout;
import oracle.repackaged.ucp.jdbc.HarvestableConnection;
import oracle.repackaged.ucp.jdbc.JDBCConnectionPool;
import oracle.repackaged.ucp.jdbc.JDBCUniversalPooledConnection;
import oracle.repackaged.ucp.jdbc.LabelableConnection;
import oracle.repackaged.ucp.jdbc.ValidConnection;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

public class XAConnectionProxyFactory extends JDBCConnectionProxyFactory
        implements InvocationHandler, LabelableConnection, HarvestableConnection,
        ConnectionWithAbandonedTimeout, ConnectionWithTimeToLiveTimeout, ValidConnection {
    private static final Logger logger = UCPLoggerFactory.createLogger(XAConnectionProxyFactory.class.getCanonicalName());

    public static Object createConnectionProxy(JDBCConnectionPool jdbcConnectionPool,
            JDBCUniversalPooledConnection jdbcPooledConnection) throws UniversalConnectionPoolException {
        final Object proxiedConnection = jdbcPooledConnection.getPhysicalConnection();
        // The class loader is the calling thread's context loader, unlike the statement and result
        // set proxies, which use the loader of an existing object's class.
        final Object connectionProxy = Proxy.newProxyInstance(
                Thread.currentThread().getContextClassLoader(),
                createInterfaces(proxiedConnection),
                new XAConnectionProxyFactory(proxiedConnection, jdbcConnectionPool, jdbcPooledConnection));
        logger.log(Level.FINEST, "returns {0}", connectionProxy);
        return connectionProxy;
    }

    protected XAConnectionProxyFactory(Object proxiedConnection,
            JDBCConnectionPool jdbcConnectionPool,
            JDBCUniversalPooledConnection jdbcPooledConnection) throws UniversalConnectionPoolException {
        super(proxiedConnection, jdbcConnectionPool, jdbcPooledConnection);
    }

    @Override
    protected void setProxiedConnection(Object proxiedConnection) throws UniversalConnectionPoolException {
        // Anything that is not an XAConnection is rejected with
        // UCP_JDBC_PROXY_XACONNECTION_EXCEPTION, logged before it is thrown, and
        // m_proxiedConnection is then left unassigned.
        if (!(proxiedConnection instanceof XAConnection)) {
            final UniversalConnectionPoolException ucpe =
                    UCPErrorHandler.newUniversalConnectionPoolException(UCPErrorHandler.UCP_JDBC_PROXY_XACONNECTION_EXCEPTION);
            logger.throwing(getClass().getName(), "setProxiedConnection", ucpe);
            throw ucpe;
        }
        m_proxiedConnection = (XAConnection) proxiedConnection;
    }

    /**
     * The target's result is returned as given, so this hook adds no wrapping after delegation.
     */
    @Override
    protected Object proxyInvokeAfterTargetInvoke(Object proxy, String methodName, Object result)
            throws Throwable {
        return result;
    }

}
