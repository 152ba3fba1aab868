/*
 * Handles prepared-statement proxies: executeQuery and getReturnResultSet are dealt with here so
 * their result comes back wrapped as a result-set proxy, and all other calls go to
 * StatementProxyFactory.invoke. The factory method builds the proxy with the connection proxy's
 * class loader and the statement's cached interface list.
 */
package oracle.repackaged.ucp.jdbc.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.UniversalPooledConnectionStatus;
import oracle.repackaged.ucp.jdbc.JDBCConnectionPool;
import oracle.repackaged.ucp.jdbc.JDBCUniversalPooledConnection;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

public class PreparedStatementProxyFactory
	extends StatementProxyFactory
	implements InvocationHandler
{
	private static final Logger logger = 
		UCPLoggerFactory.createLogger(PreparedStatementProxyFactory.class.getCanonicalName());

	public static Object createPreparedStatementProxy(Object proxiedStatement, Object proxyConnection,
								JDBCConnectionPool jdbcConnectionPool,
								JDBCUniversalPooledConnection jdbcPooledConnection) throws UniversalConnectionPoolException
	{
		// The interfaces come from the real statement's class, so vendor statement methods stay
		// callable through the proxy.
		Object pstmtProxy = Proxy.newProxyInstance(proxyConnection.getClass().getClassLoader(),
					createInterfaces(proxiedStatement), // dynamically determined by real class type
					new PreparedStatementProxyFactory(proxiedStatement, proxyConnection, jdbcConnectionPool, jdbcPooledConnection));
						
		if (logger.isLoggable(Level.FINEST))
		{
			logger.log(Level.FINEST, "returns {0}", pstmtProxy);
		}
		return pstmtProxy;
	}
	
	protected PreparedStatementProxyFactory(Object proxiedStatement, Object proxyConnection,
								JDBCConnectionPool jdbcConnectionPool,
								JDBCUniversalPooledConnection jdbcPooledConnection) throws UniversalConnectionPoolException
	{
		super(proxiedStatement, proxyConnection, jdbcConnectionPool, jdbcPooledConnection);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		try
		{
			String methodName = method.getName();
			if (methodName.equals("executeQuery") || methodName.equals("getReturnResultSet"))
			{
				// These two methods bypass super.invoke, so the heartbeat refresh and the closed
				// check are repeated here.
				m_jdbcPooledConnection.heartbeat();
				// A closed statement, or one on a closed or bad pooled connection, refuses the call
				// as the superclass does.
				UniversalPooledConnectionStatus status = m_jdbcPooledConnection.getStatus();
				if (m_closed || status == UniversalPooledConnectionStatus.STATUS_CLOSED
						|| status == UniversalPooledConnectionStatus.STATUS_BAD)
					throw UCPErrorHandler.newSQLException(UCPErrorHandler.SQL_CONNECTION_CLOSED);
	
				Object result = method.invoke(m_proxiedStatement, args);
				m_jdbcPooledConnection.heartbeat();
				// The statement proxy, not the real statement, is passed along with the result, so
				// the result-set proxy is tied to the proxy the caller holds.
				return ResultSetProxyFactory.createResultSetProxy(result, proxy, m_jdbcConnectionPool, m_jdbcPooledConnection);
			}
	
			return super.invoke(proxy, method, args);
		}
		catch (SQLException sqlexc)
		{
			logger.throwing(getClass().getName(), "invoke", sqlexc);
			throw sqlexc;
		}
		catch (InvocationTargetException e)
		{
			logger.throwing(getClass().getName(), "invoke", e.getCause());
			throw e.getCause();
		}
		catch (Exception e)
		{
			RuntimeException re = new RuntimeException("unexpected invocation exception: " + e.getMessage());
			logger.throwing(getClass().getName(), "invoke", re);
			throw re;
		}
	}

}
