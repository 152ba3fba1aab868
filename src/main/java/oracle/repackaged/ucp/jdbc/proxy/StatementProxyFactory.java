/*
 * Wraps a driver statement in a dynamic proxy tied to a pooled connection and its connection
 * proxy. createStatementProxy runs the constructor, which validates the arguments and sets the
 * driver statement poolable according to the pooled connection's statement limit. It then builds a
 * proxy over the interfaces of the driver class hierarchy, cached per class. invoke dispatches on
 * a static table keyed by method name. Object methods use the proxy's identity, and getConnection
 * returns the connection proxy. Other calls pass the closed and status checks before delegation,
 * and result sets from executeQuery, getResultSet or getGeneratedKeys come back wrapped by
 * ResultSetProxyFactory.
 */
package oracle.repackaged.ucp.jdbc.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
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

public class StatementProxyFactory implements InvocationHandler {
    private static final Logger logger = UCPLoggerFactory.createLogger(StatementProxyFactory.class.getCanonicalName());
    /**
     * RESULT_SET marks methods whose non-null result is a ResultSet to be wrapped. ABSENT stands for
     * every method not in the table, which is delegated as is.
     */
    private enum SwitchTable {CLOSE, GETCONNECTION, RESULT_SET, ABSENT, OBJECT_EQUALS, OBJECT_HASHCODE, OBJECT_TOSTRING}

    /**
     * Filled once by the static initializer and only read afterwards. Keys are bare method names,
     * so every overload shares one entry: each executeQuery signature maps to RESULT_SET.
     */
    private static final Map<String, SwitchTable> m_invokeSwitchTable =
            new HashMap<String, SwitchTable>();

    protected final Statement m_proxiedStatement;
    /**
     * Handed back by getConnection, so callers receive the pooled connection proxy instead of the
     * driver connection.
     */
    protected final Connection m_proxyConnection;
    protected final JDBCUniversalPooledConnection m_jdbcPooledConnection;
    protected final JDBCConnectionPool m_jdbcConnectionPool;

    /**
     * Set by the first close call; no code here clears it.
     */
    protected boolean m_closed = false;

    public static Object createStatementProxy(Object proxiedStatement, Object proxyConnection,
            JDBCConnectionPool jdbcConnectionPool,
            JDBCUniversalPooledConnection jdbcPooledConnection) throws UniversalConnectionPoolException {
        // The class loader is taken from the connection object's class.
        final Object stmtProxy = Proxy.newProxyInstance(
                proxyConnection.getClass().getClassLoader(),
                createInterfaces(proxiedStatement),
                new StatementProxyFactory(proxiedStatement, proxyConnection, jdbcConnectionPool,
                        jdbcPooledConnection));
        logger.log(Level.FINEST, "returns {0}", stmtProxy);
        return stmtProxy;
    }

    protected StatementProxyFactory(Object proxiedStatement, Object proxyConnection,
            JDBCConnectionPool jdbcConnectionPool,
            JDBCUniversalPooledConnection jdbcPooledConnection) throws UniversalConnectionPoolException {
        // The order decides the error code, e.g. a valid Connection with a non-Statement reports
        // UCP_JDBC_PROXY_STATEMENT_EXCEPTION. On success pooling is set before the fields. A
        // pooled connection whose getMaxStatements() returns 0 makes the driver statement
        // non-poolable, and 10 makes it poolable.
        int errCode = 0;
        if (jdbcPooledConnection == null)
            errCode = UCPErrorHandler.UCP_COMMON_UPC_NULL;
        else if (jdbcConnectionPool == null)
            errCode = UCPErrorHandler.UCP_COMMON_POOL_NULL;
        else if (!(proxyConnection instanceof Connection))
            errCode = UCPErrorHandler.UCP_JDBC_PROXY_CONNECTION_EXCEPTION;
        else if (!(proxiedStatement instanceof Statement))
            errCode = UCPErrorHandler.UCP_JDBC_PROXY_STATEMENT_EXCEPTION;
        else {
            setStatementPooling(proxiedStatement, (jdbcPooledConnection.getMaxStatements() > 0));
            m_proxiedStatement = (Statement) proxiedStatement;
            m_proxyConnection = (Connection) proxyConnection;
            m_jdbcConnectionPool = jdbcConnectionPool;
            m_jdbcPooledConnection = jdbcPooledConnection;
            return;
        }
        UniversalConnectionPoolException e =
                UCPErrorHandler.newUniversalConnectionPoolException(errCode);
        logger.throwing(getClass().getName(), "StatementProxyFactory", e);
        throw e;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        m_jdbcPooledConnection.heartbeat();
        // Names missing from the table become ABSENT. Like CLOSE, GETCONNECTION and RESULT_SET,
        // ABSENT falls out of the switch below to the common path.
        SwitchTable invokeSwitch = m_invokeSwitchTable.get(method.getName());
        if (null == invokeSwitch)
            invokeSwitch = SwitchTable.ABSENT;

        switch (invokeSwitch) { // special case handling for some methods
        case OBJECT_EQUALS:
            // Compares the proxy object with args[0]. Returns true if the
            // object is the same as the proxy object.
            return new Boolean(proxy == args[0]);
        case OBJECT_HASHCODE:
            // Uses the identity hash code of the proxy.
            return new Integer(System.identityHashCode(proxy));
        case OBJECT_TOSTRING:
            // Return the String representation of the proxy.
            return proxy.getClass().getName() + "@" +
                    Integer.toHexString(proxy.hashCode());
        }
        // After close, getConnection falls through and is rejected with SQL_CONNECTION_CLOSED.
        if (!m_closed && SwitchTable.GETCONNECTION == invokeSwitch)
            return m_proxyConnection;

        final UniversalPooledConnectionStatus status =
                m_jdbcPooledConnection.getStatus();
        Object result = null;
        try {
            // close skips the connection-status check, and the flag is set before the driver's
            // close, so a close that throws still leaves the proxy closed and later closes return
            // null. After close every other call fails with SQL_CONNECTION_CLOSED, the same code
            // used for a closed or bad connection.
            if (SwitchTable.CLOSE == invokeSwitch) {
                if (m_closed)
                    return null; // return a null object from close method if the statement has been already closed.
                m_closed = true;
            } else if (m_closed) {
                throw UCPErrorHandler.newSQLException(UCPErrorHandler.SQL_CONNECTION_CLOSED);
            } else if (status == UniversalPooledConnectionStatus.STATUS_CLOSED
                    || status == UniversalPooledConnectionStatus.STATUS_BAD) {
                throw UCPErrorHandler.newSQLException(UCPErrorHandler.SQL_CONNECTION_CLOSED);
            }

            // Invoke the method.
            result = method.invoke(m_proxiedStatement, args);
        } catch (Throwable e) {
            // Unwrapping InvocationTargetException rethrows the driver's own exception, such as
            // its SQLException; exceptions raised above are rethrown as they are.
            Throwable e1 = e;
            if (e1 instanceof InvocationTargetException)
                e1 = e1.getCause();
            logger.throwing(getClass().getName(), "invoke", e1);
            throw e1; // Rethrow the target's exception.
        }

        // Runs only after a normal return. Wrapping passes proxy, not the driver statement, so
        // getStatement on the wrapped result set returns this statement proxy. That creation can
        // itself throw UniversalConnectionPoolException.
        m_jdbcPooledConnection.heartbeat();
        // Wrap returned result sets; a null result (no result set) is passed through.
        if (SwitchTable.RESULT_SET == invokeSwitch && result != null)
            return ResultSetProxyFactory.createResultSetProxy(result, proxy,
                    m_jdbcConnectionPool, m_jdbcPooledConnection);
        // Return the result object of the original method.
        return result;
    }

    static {
        // Static initializers run in textual order, so the map field declared above already exists
        // when these entries go in.
        m_invokeSwitchTable.put("close", SwitchTable.CLOSE);
        m_invokeSwitchTable.put("getConnection", SwitchTable.GETCONNECTION);
        m_invokeSwitchTable.put("executeQuery", SwitchTable.RESULT_SET);
        m_invokeSwitchTable.put("getResultSet", SwitchTable.RESULT_SET);
        m_invokeSwitchTable.put("getGeneratedKeys", SwitchTable.RESULT_SET);
        m_invokeSwitchTable.put("equals", SwitchTable.OBJECT_EQUALS);
        m_invokeSwitchTable.put("hashCode", SwitchTable.OBJECT_HASHCODE);
        m_invokeSwitchTable.put("toString", SwitchTable.OBJECT_TOSTRING);
    }


    /**
     * Cache kept per concrete statement class, separate from the result set cache. Proxies are
     * created on many threads at once, so it is a concurrent map.
     */
    private static final Map<Class, Class[]> m_mapInterfaces =
            new ConcurrentHashMap<Class, Class[]>();

    /**
     * Uses its own map, separate from the result set cache; a miss collects the interfaces of the
     * class and each superclass, with repeats removed by the set.
     */
    protected static Class[] createInterfaces(Object object) {
        final Class objectClass = object.getClass();
        Class[] interfaces = m_mapInterfaces.get(objectClass);
        if (null == interfaces) {
            final HashSet<Class> interfacesSet = new HashSet<Class>();
            addInterfaces(interfacesSet, object.getClass());
            interfaces = interfacesSet.toArray(new Class[0]);
            m_mapInterfaces.put(objectClass, interfaces);
        }
        return interfaces;
    }

    /**
     * Recursion ends at null, the superclass of Object; only directly declared interfaces are
     * added, and the proxy still implements what they extend.
     */
    protected static void addInterfaces(HashSet interfaces, Class type) {
        if (type == null)
            return;

        Class[] proxyInterfaces = type.getInterfaces();
        for (int i = 0; i < proxyInterfaces.length; i++) {
            Class proxyInterface = proxyInterfaces[i];
            interfaces.add(proxyInterface);
        }
        addInterfaces(interfaces, type.getSuperclass());
    }


    /**
     * Calls a public setPoolable(boolean) found by reflection; any failure, such as a driver class
     * lacking that method, is swallowed so construction continues.
     */
    private void setStatementPooling(Object statementObj, boolean poolable) {
        logger.log(Level.FINEST, "statementObj={0}, poolable={1}",
                new Object[]{statementObj, Boolean.valueOf(poolable)});
        if (statementObj != null)
            try {
                final Class stmtC = statementObj.getClass();
                final Method stmtM =
                        stmtC.getMethod("setPoolable", Boolean.TYPE);
                stmtM.invoke(statementObj, Boolean.valueOf(poolable));
                logger.finest("setPoolable() is successfully invoked");
            } catch (Exception e) {
                // swallow any exceptions
            }
    }

}
