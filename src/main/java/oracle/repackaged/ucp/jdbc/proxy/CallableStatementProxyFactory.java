/*
 * Makes dynamic proxies for callable statements, which the connection proxy creates for each
 * prepareCall result. All interception comes from PreparedStatementProxyFactory; each proxy gets
 * its own handler instance, built with the statement, the connection proxy, the pool and the
 * pooled connection.
 */
package oracle.repackaged.ucp.jdbc.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.jdbc.JDBCConnectionPool;
import oracle.repackaged.ucp.jdbc.JDBCUniversalPooledConnection;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

public class CallableStatementProxyFactory extends PreparedStatementProxyFactory implements InvocationHandler {
    private final static Logger logger = UCPLoggerFactory.createLogger(CallableStatementProxyFactory.class.getCanonicalName());
    
    public static Object createCallableStatementProxy(Object proxiedStatement, Object proxyConnection, JDBCConnectionPool jdbcConnectionPool, JDBCUniversalPooledConnection jdbcPooledConnection) throws UniversalConnectionPoolException {
        // The class loader comes from the connection proxy's class, not from the thread context
        // loader that the connection proxy itself uses. The interfaces come from createInterfaces
        // applied to the real statement object.
        Object cstmtProxy = Proxy.newProxyInstance(proxyConnection.getClass().getClassLoader(),
                                                   createInterfaces (proxiedStatement),
                                                   new CallableStatementProxyFactory(proxiedStatement, proxyConnection, jdbcConnectionPool, jdbcPooledConnection));
        logger.log(Level.FINEST, "returns {0}", cstmtProxy);
        return cstmtProxy;
    }
    
    protected CallableStatementProxyFactory(Object proxiedStatement, Object proxyConnection, JDBCConnectionPool jdbcConnectionPool, JDBCUniversalPooledConnection jdbcPooledConnection) throws UniversalConnectionPoolException {
        super(proxiedStatement, proxyConnection, jdbcConnectionPool, jdbcPooledConnection);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Adds no behavior of its own: every call goes through the prepared-statement handler's
        // logic unchanged.
        return super.invoke(proxy, method, args);
    }

}
