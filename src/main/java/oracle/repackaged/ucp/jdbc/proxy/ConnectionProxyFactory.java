/*
 * Wraps a pool's physical JDBC connection in a dynamic proxy whose handler is this class. The
 * class also implements the pool's labelable, harvestable, timeout and validity connection
 * interfaces. Calls go through the invocation path of JDBCConnectionProxyFactory, and this class
 * overrides two hooks in it. Before the target call, isClosed is answered from the proxy's closed
 * flag and the pooled connection's status. After the target call, statements from createStatement,
 * prepareStatement and prepareCall are wrapped in matching statement proxies bound to the same
 * pool and pooled connection, so calls on them are intercepted too.
 */
package oracle.repackaged.ucp.jdbc.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.UniversalPooledConnectionStatus;
import oracle.repackaged.ucp.jdbc.ConnectionWithAbandonedTimeout;
import oracle.repackaged.ucp.jdbc.ConnectionWithTimeToLiveTimeout;
import oracle.repackaged.ucp.jdbc.HarvestableConnection;
import oracle.repackaged.ucp.jdbc.JDBCConnectionPool;
import oracle.repackaged.ucp.jdbc.JDBCUniversalPooledConnection;
import oracle.repackaged.ucp.jdbc.LabelableConnection;
import oracle.repackaged.ucp.jdbc.ValidConnection;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

public class ConnectionProxyFactory extends JDBCConnectionProxyFactory implements InvocationHandler, LabelableConnection, HarvestableConnection, ConnectionWithAbandonedTimeout, ConnectionWithTimeToLiveTimeout, ValidConnection {
    private final static Logger logger = UCPLoggerFactory.createLogger(ConnectionProxyFactory.class.getCanonicalName());
    
    public static Object createConnectionProxy(JDBCConnectionPool jdbcConnectionPool, JDBCUniversalPooledConnection jdbcPooledConnection) throws UniversalConnectionPoolException {
        // The physical connection is read from the pooled connection once, when the proxy is made.
        Object proxiedConnection = jdbcPooledConnection.getPhysicalConnection();
        // Uses the current thread's context class loader, so the proxy class is defined in the
        // caller's loader; its interfaces come from the physical connection object.
        Object connectionProxy = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
                                                           createInterfaces (proxiedConnection),
                                                           new ConnectionProxyFactory(proxiedConnection, jdbcConnectionPool, jdbcPooledConnection));
        logger.log(Level.FINEST, "returns {0}", connectionProxy);
        return connectionProxy;
    }
    
    protected ConnectionProxyFactory(Object proxiedConnection, JDBCConnectionPool jdbcConnectionPool, JDBCUniversalPooledConnection jdbcPooledConnection) throws UniversalConnectionPoolException {
        super(proxiedConnection, jdbcConnectionPool, jdbcPooledConnection);
    }
    
    @Override
    protected void setProxiedConnection(Object proxiedConnection) throws UniversalConnectionPoolException {
        // Anything that is not a java.sql.Connection is refused with the proxy-connection error
        // code; the exception is logged through throwing before it is thrown.
        if (!(proxiedConnection instanceof Connection)) {
            UniversalConnectionPoolException ucpe = UCPErrorHandler.newUniversalConnectionPoolException(UCPErrorHandler.UCP_JDBC_PROXY_CONNECTION_EXCEPTION);
            logger.throwing(getClass ().getName (), "setProxiedConnection", ucpe);
            throw ucpe;
        }
        // Stored in the superclass field that the shared invocation code reads.
        super.m_proxiedConnection = (Connection) proxiedConnection;
    }

    @Override
    protected Object proxyInvokeBeforeTargetInvoke(Object proxy, String methodName, Object[] args) throws Throwable {
        if (methodName.equals("isClosed")) {
            // True if either this proxy was closed or the pooled connection has reached
            // STATUS_CLOSED, for example a proxy still open whose pooled connection the pool has
            // closed.
            return m_closed || m_jdbcPooledConnection.getStatus () == UniversalPooledConnectionStatus.STATUS_CLOSED;
        } else {
            return super.proxyInvokeBeforeTargetInvoke(proxy, methodName, args);
        }
    }

    @Override
    protected Object proxyInvokeAfterTargetInvoke(Object proxy, String methodName, Object result) throws Throwable {
        // Matching is by name only, so every overload is covered: prepareStatement(String) and
        // prepareStatement(String, int) both yield a PreparedStatement proxy. The connection
        // proxy, not the physical connection, is passed as the owner.
        if (methodName.equals("createStatement")) {
            return StatementProxyFactory.createStatementProxy(result, proxy, m_jdbcConnectionPool, m_jdbcPooledConnection);
        } else if (methodName.equals("prepareStatement")) {
            return PreparedStatementProxyFactory.createPreparedStatementProxy(result, proxy, m_jdbcConnectionPool, m_jdbcPooledConnection);
            
        } else if (methodName.equals("prepareCall")) {
            return CallableStatementProxyFactory.createCallableStatementProxy(result, proxy, m_jdbcConnectionPool, m_jdbcPooledConnection);
            
        } else {
            // Every other result, null included, is returned as the target gave it.
            return result;
        }
    }

}
