/*
 * Wraps a driver result set in a dynamic proxy that keeps the pooled connection's heartbeat fresh
 * and enforces closed state. createResultSetProxy validates its arguments through the constructor
 * and builds a proxy over every interface declared on the driver class and its superclasses,
 * cached per class. invoke answers the Object methods from the proxy's identity and returns the
 * given statement for getStatement while open. It checks every other call against the closed flag
 * and the pooled connection's status, then delegates it by reflection.
 */
package oracle.repackaged.ucp.jdbc.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.UniversalPooledConnectionStatus;
import oracle.repackaged.ucp.jdbc.JDBCConnectionPool;
import oracle.repackaged.ucp.jdbc.JDBCUniversalPooledConnection;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

public class ResultSetProxyFactory implements InvocationHandler {
    private static final Logger logger = UCPLoggerFactory.createLogger(ResultSetProxyFactory.class.getCanonicalName());

    private final ResultSet m_proxiedResultSet;
    /**
     * Returned by getStatement; StatementProxyFactory passes its own proxy here, so callers get
     * the wrapper rather than the driver statement.
     */
    private final Statement m_proxyStatement;
    private final JDBCUniversalPooledConnection m_jdbcPooledConnection;
    private final JDBCConnectionPool m_jdbcConnectionPool;
    private boolean m_closed = false;

    public static Object createResultSetProxy(Object proxiedResultSet, Object proxyStatement,
            JDBCConnectionPool jdbcConnectionPool,
            JDBCUniversalPooledConnection jdbcPooledConnection) throws UniversalConnectionPoolException {
        // The class loader comes from the statement object's class, and the interface list from
        // the per-class cache on the driver result set's concrete class.
        final Object rsetProxy = Proxy.newProxyInstance(
                proxyStatement.getClass().getClassLoader(),
                createInterfaces(proxiedResultSet),
                new ResultSetProxyFactory(proxiedResultSet, proxyStatement, jdbcConnectionPool,
                        jdbcPooledConnection));
        logger.log(Level.FINEST, "returns {0}", rsetProxy);
        return rsetProxy;
    }

    private ResultSetProxyFactory(Object proxiedResultSet, Object proxyStatement,
            JDBCConnectionPool jdbcConnectionPool,
            JDBCUniversalPooledConnection jdbcPooledConnection) throws UniversalConnectionPoolException {
        // Checks run in a fixed order and the first failure picks the code, e.g. a null pooled
        // connection with a null pool reports UCP_COMMON_UPC_NULL. The final fields are assigned
        // only on success; every other path throws.
        int errCode = 0;
        if (null == jdbcPooledConnection)
            errCode = UCPErrorHandler.UCP_COMMON_UPC_NULL;
        else if (null == jdbcConnectionPool)
            errCode = UCPErrorHandler.UCP_COMMON_POOL_NULL;
        else if (!(proxiedResultSet instanceof ResultSet))
            errCode = UCPErrorHandler.UCP_JDBC_PROXY_RESULTSET_EXCEPTION;
        else if (!(proxyStatement instanceof Statement))
            errCode = UCPErrorHandler.UCP_JDBC_PROXY_STATEMENT_EXCEPTION;
        else {
            m_proxiedResultSet = (ResultSet) proxiedResultSet;
            m_proxyStatement = (Statement) proxyStatement;
            m_jdbcConnectionPool = jdbcConnectionPool;
            m_jdbcPooledConnection = jdbcPooledConnection;
            return;
        }
        UniversalConnectionPoolException e =
                UCPErrorHandler.newUniversalConnectionPoolException(errCode);
        logger.throwing(getClass().getName(), "ResultSetProxyFactory", e);
        throw e;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Every call, the Object methods included, refreshes the heartbeat first; the second
        // heartbeat follows only a delegate call that returned normally.
        m_jdbcPooledConnection.heartbeat();
        final String methodName = method.getName();

        if ("equals".equals(methodName)) {
            // Compares the proxy object with args[0]. Returns true if the
            // object is the same as the proxy object.
            return new Boolean(proxy == args[0]);
        }
        // toString prints this same identity hash in hex, because proxy.hashCode() routes back
        // through invoke; an identity hash of 255 appears as @ff.
        if ("hashCode".equals(methodName)) {
            // Uses the identity hash code of the proxy.
            return new Integer(System.identityHashCode(proxy));
        }
        // Return the String representation of the proxy.
        if ("toString".equals(methodName))
            return (proxy.getClass().getName() + "@" +
                    Integer.toHexString(proxy.hashCode()));

        // When closed, getStatement falls through and is rejected with SQL_RS_CLOSED.
        if (!m_closed && "getStatement".equals(methodName))
            return m_proxyStatement;

        final UniversalPooledConnectionStatus status =
                m_jdbcPooledConnection.getStatus();
        Object result = null;
        try {
            // close skips the connection-status check. The flag is set before the driver's close
            // runs, so a close that throws still leaves the proxy closed, and a repeated close
            // returns null.
            if ("close".equals(methodName)) {
                if (m_closed)
                    return null; // return a null object from close method if the resultset has been already closed.
                m_closed = true;
            } else if (m_closed) {
                throw UCPErrorHandler.newSQLException(UCPErrorHandler.SQL_RS_CLOSED);
            } else if (status == UniversalPooledConnectionStatus.STATUS_CLOSED ||
                    status == UniversalPooledConnectionStatus.STATUS_BAD) {
                throw UCPErrorHandler.newSQLException(UCPErrorHandler.SQL_CONNECTION_CLOSED);
            }

            // Invoke the method.
            result = method.invoke(m_proxiedResultSet, args);
        } catch (Throwable e) {
            // Reflection wraps the driver's exception in InvocationTargetException; unwrapping
            // rethrows the driver's own SQLException, while those thrown above pass unchanged.
            Throwable e1 = e;
            if (e1 instanceof InvocationTargetException)
                e1 = e1.getCause();
            logger.throwing(getClass().getName(), "invoke", e1);
            throw e1; // Rethrow the target's exception.
        }

        m_jdbcPooledConnection.heartbeat();
        // Return the result object of the original method.
        return result;
    }

    /**
     * Cache of interface arrays keyed by the concrete driver class. It is a concurrent map, so
     * concurrent first use may compute the same entry twice but never corrupts the map.
     */
    private static final Map<Class, Class[]> m_mapInterfaces =
            new ConcurrentHashMap<Class, Class[]>();

    /**
     * On a miss the set removes repeats across the hierarchy: a class and its superclass both
     * implementing ResultSet yield one entry.
     */
    private static Class[] createInterfaces(Object object) {
        final Class objectClass = object.getClass();
        Class[] interfaces = m_mapInterfaces.get(objectClass);
        if (null == interfaces) {
            HashSet<Class> interfacesSet = new HashSet<Class>();
            addInterfaces(interfacesSet, objectClass);
            interfaces = interfacesSet.toArray(new Class[0]);
            m_mapInterfaces.put(objectClass, interfaces);
        }
        return interfaces;
    }

    private static void addInterfaces(HashSet<Class> interfaces, Class type) {
        if (type != null) {
            for (Class proxyInterface : type.getInterfaces())
                interfaces.add(proxyInterface);
            addInterfaces(interfaces, type.getSuperclass());
        }
    }

}
