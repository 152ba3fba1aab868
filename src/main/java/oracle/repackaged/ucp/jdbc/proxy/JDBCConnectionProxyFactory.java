/*
 * Wraps a pooled JDBC object as the handler of a dynamic proxy, so every call first refreshes the
 * pooled connection's heartbeat. Each call is then either answered locally (Object's equals,
 * hashCode and toString), reflected onto this handler's own pool methods (labels, harvesting,
 * timeout callbacks, validity), or forwarded to the wrapped object. Subclasses supply the wrapped
 * object through setProxiedConnection, which the constructor calls, and may post-process forwarded
 * results in proxyInvokeAfterTargetInvoke. After a user close, or once the pooled connection is
 * closed or bad, calls fail with a closed-connection SQLException, while isValid and isUsable
 * return false. createInterfaces builds and caches the interface list handed to Proxy creation.
 */
package oracle.repackaged.ucp.jdbc.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.repackaged.ucp.AbandonedConnectionTimeoutCallback;
import oracle.repackaged.ucp.ConnectionHarvestingCallback;
import oracle.repackaged.ucp.TimeToLiveConnectionTimeoutCallback;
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

/**
 * Implementing the pool interfaces directly lets POOL_INTERFACE calls be reflected onto this
 * handler with method.invoke(this, args), since the Method objects come from those interfaces.
 */
abstract class JDBCConnectionProxyFactory
	implements
		InvocationHandler,
		LabelableConnection,
		HarvestableConnection,
		ConnectionWithAbandonedTimeout,
		ConnectionWithTimeToLiveTimeout, ValidConnection
{
	private static final Logger logger = 
		UCPLoggerFactory.createLogger(JDBCConnectionProxyFactory.class.getCanonicalName());
	protected Object m_proxiedConnection; // could be of type java.sql.Connection or java.sql.Statement
	protected JDBCUniversalPooledConnection m_jdbcPooledConnection;
	protected JDBCConnectionPool m_jdbcConnectionPool;
	/**
	 * Becomes true on the first user close and never goes back; it is read and written only inside
	 * invoke's synchronized(this) block, and auto-unboxing turns it into a boolean there.
	 */
	protected Boolean m_closed = new Boolean(false);

	/**
	 * Both null checks throw before any field is assigned; setProxiedConnection runs last so an
	 * override can already use the pool fields, but it runs before the subclass constructor body,
	 * so the subclass's own instance fields are not yet assigned.
	 */
	protected JDBCConnectionProxyFactory(Object proxiedConnection,
											JDBCConnectionPool jdbcConnectionPool,
											JDBCUniversalPooledConnection jdbcPooledConnection)
		throws UniversalConnectionPoolException
	{
		if (null == jdbcPooledConnection)
		{
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_UPC_NULL);
		}
		if (null == jdbcConnectionPool)
		{
			UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_POOL_NULL);
		}
		m_jdbcConnectionPool = jdbcConnectionPool;
		m_jdbcPooledConnection = jdbcPooledConnection;
		setProxiedConnection(proxiedConnection);
	}

	/**
	 * Called once, from the constructor; its exception aborts construction.
	 */
	protected abstract void setProxiedConnection(Object proxiedConnection)
	throws UniversalConnectionPoolException;
	
	/**
	 * Receives the raw result of a forwarded call (the default branch of invoke); whatever it
	 * returns is what the proxy's caller gets.
	 */
	protected abstract Object proxyInvokeAfterTargetInvoke
	(
		Object proxy,
		String methodName,
		Object result
	)
		throws Throwable;
	
    // how invoke() dispatches a call, looked up by method name
    private enum SwitchTable
    {
       CLOSE,
       ISVALID,
       ISUSABLE,
       POOL_INTERFACE,
       ABSENT,
       OBJECT_EQUALS,
       OBJECT_HASHCODE,
       OBJECT_TOSTRING
    }
    /**
     * Lookup is by name only, so every overload shares an entry: close(), close(int) and
     * close(Properties) all map to CLOSE. Filled once in the static block and only read
     * afterwards.
     */
    private static final Map<String,SwitchTable> m_invokeSwitchTable = 
    	new HashMap<String, SwitchTable>();

    static
    {
    	m_invokeSwitchTable.put("close", SwitchTable.CLOSE);
    	m_invokeSwitchTable.put("isValid", SwitchTable.ISVALID);
    	m_invokeSwitchTable.put("isUsable", SwitchTable.ISUSABLE);
    	m_invokeSwitchTable.put("applyConnectionLabel", SwitchTable.POOL_INTERFACE);
    	m_invokeSwitchTable.put("removeConnectionLabel", SwitchTable.POOL_INTERFACE);
    	m_invokeSwitchTable.put("getConnectionLabels", SwitchTable.POOL_INTERFACE);
    	m_invokeSwitchTable.put("getUnmatchedConnectionLabels", SwitchTable.POOL_INTERFACE);		
    	m_invokeSwitchTable.put("setConnectionHarvestable", SwitchTable.POOL_INTERFACE);
    	m_invokeSwitchTable.put("isConnectionHarvestable", SwitchTable.POOL_INTERFACE);		
    	m_invokeSwitchTable.put("registerConnectionHarvestingCallback", SwitchTable.POOL_INTERFACE);
    	m_invokeSwitchTable.put("removeConnectionHarvestingCallback", SwitchTable.POOL_INTERFACE);		
    	m_invokeSwitchTable.put("registerAbandonedConnectionTimeoutCallback", SwitchTable.POOL_INTERFACE);
    	m_invokeSwitchTable.put("removeAbandonedConnectionTimeoutCallback", SwitchTable.POOL_INTERFACE);
    	m_invokeSwitchTable.put("registerTimeToLiveConnectionTimeoutCallback", SwitchTable.POOL_INTERFACE);
    	m_invokeSwitchTable.put("removeTimeToLiveConnectionTimeoutCallback", SwitchTable.POOL_INTERFACE);
    	m_invokeSwitchTable.put("setInvalid", SwitchTable.POOL_INTERFACE);
    	m_invokeSwitchTable.put("equals", SwitchTable.OBJECT_EQUALS);
    	m_invokeSwitchTable.put("hashCode", SwitchTable.OBJECT_HASHCODE);
    	m_invokeSwitchTable.put("toString", SwitchTable.OBJECT_TOSTRING);
    }

	/**
	 * A non-null return means the call is fully answered and invoke returns it; null means
	 * continue. For example, proxy.equals(proxy) yields TRUE, while comparing the proxy with the
	 * object it wraps yields FALSE, because identity is checked against the proxy and not the
	 * target.
	 */
	protected Object proxyInvokeBeforeTargetInvoke
	(
		Object proxy,
		String methodName,
		Object[] args
	)
		throws Throwable
	{
		Object result = null;

        // Method names not in the table map to ABSENT and return null here, so invoke continues
        // to the target.
        SwitchTable invokeSwitch = m_invokeSwitchTable.get(methodName);
        if(null == invokeSwitch) invokeSwitch = SwitchTable.ABSENT;
        switch(invokeSwitch)
        {
        case OBJECT_EQUALS:
            // java.lang.Object.equals 
			result = (proxy==args[0])? Boolean.TRUE : Boolean.FALSE;
            break;
        case OBJECT_HASHCODE:
            // java.lang.Object.hashCode & java.lang.Object.toString 
			result = new Integer(System.identityHashCode(proxy));
            break;
        case OBJECT_TOSTRING:
            // proxy.hashCode() re-enters invoke and takes the OBJECT_HASHCODE branch, so the
            // suffix is the hex identity hash; the nested synchronized(this) is reentrant and does
            // not block.
            result = proxy.getClass().getName() + '@' + Integer.toHexString(proxy.hashCode());
            break;
        }
        return result;
	}
	
	public Object invoke
	(
		Object proxy,
		Method method,
		Object[] args
	)
		throws Throwable
	{
		Object result = null;
		String methodName = method.getName();

        SwitchTable invokeSwitch = m_invokeSwitchTable.get(methodName);
        if(null == invokeSwitch) invokeSwitch = SwitchTable.ABSENT;

		// Runs before the closed check, so even a call that is about to be refused refreshes the
		// heartbeat.
		m_jdbcPooledConnection.heartbeat();

		try
		{
			// The handler itself is the lock: m_closed is reassigned inside this block, so it
			// cannot serve as one.
			synchronized(this)
			{
				// Runs before the closed check, so equals, hashCode and toString still work on a
				// closed proxy.
				result = proxyInvokeBeforeTargetInvoke(proxy, methodName, args);

				if (null != result)
				{
					return result;
				}
				
				if (SwitchTable.CLOSE==invokeSwitch)
				{
					//public natural API close.
					//if the call is from the user then check for the validity of the state before moving on
					//else, the call is from the connection cache. Do nothing more and return.
					if (null != args && 1 == args.length &&
									(args[0] instanceof Integer || args[0] instanceof Properties))
					{
						//special case: the call is from the connection cache.
						method.invoke(m_proxiedConnection, args[0]);
						// The target's own close may take time, so the heartbeat is refreshed
						// again once it returns.
						m_jdbcPooledConnection.heartbeat();
					}
					else
					{
						// A repeated user close is a silent no-op, so the pooled connection is
						// returned to the pool exactly once per handler.
						if (m_closed)
						{
							return null;
						}
						m_closed = true;
						// The pool is called while this handler's lock is held, so a concurrent
						// call on the same proxy waits and then sees m_closed set.
						m_jdbcConnectionPool.returnConnection(m_jdbcPooledConnection);
					}
					return null;
				}

				UniversalPooledConnectionStatus status = m_jdbcPooledConnection.getStatus();
				// A proxy counts as closed if the user closed it or if the pool marked the pooled
				// connection closed or bad, for example through setInvalid below.
				boolean closed = ( m_closed ||
						status == UniversalPooledConnectionStatus.STATUS_CLOSED ||
						status == UniversalPooledConnectionStatus.STATUS_BAD  );
						
				if (closed)
				{
					switch (invokeSwitch)
					{
						case ISUSABLE:
						case ISVALID:
							// The boolean is boxed by the compiler, so the proxy's isValid or
							// isUsable returns Boolean.FALSE instead of throwing.
							return false;
						default:
							throw UCPErrorHandler.newSQLException(UCPErrorHandler.SQL_CONNECTION_CLOSED);
					}
				
				}

				switch (invokeSwitch)
				{
				case ISVALID:
                    // A call to isValid() with no arguments arrives with args null, because Proxy
                    // passes null for no-arg methods; isValid(int) arrives with one Integer and
                    // becomes the pooled connection's timeout check; any other shape is reflected
                    // onto this handler.
                    if (args==null)
						return m_jdbcPooledConnection.isValid();
                    else if(args.length == 1 && args[0] instanceof Integer)
						return m_jdbcPooledConnection.isValid(((Integer)args[0]).intValue());
					else
						return method.invoke(this, args);
				case POOL_INTERFACE:
					//the PooledConnection functionality is delegated here
					return method.invoke(this, args);
				default:
					//delegate to the real PI
					result = method.invoke(m_proxiedConnection, args);
					m_jdbcPooledConnection.heartbeat();
					return proxyInvokeAfterTargetInvoke(proxy, methodName, result);
				}//end switch
			}//end synch
		}catch(Throwable e)
		{
			// Unwrapping InvocationTargetException makes the caller see the target's own
			// exception, such as an SQLException, rather than the reflection wrapper; exceptions
			// raised here directly, like the closed-connection SQLException, pass through
			// unchanged.
			Throwable throwable = e;
			if(throwable instanceof InvocationTargetException)
				throwable = throwable.getCause();
			logger.throwing(getClass().getName(), "invoke", throwable);
			throw throwable;
		}
	}
	
	/**
	 * The pool methods below share one pattern: delegate to the pooled connection and turn a
	 * UniversalConnectionPoolException into an SQLException with an operation-specific code.
	 * Logging after the try block runs only on success.
	 */
	public void applyConnectionLabel(String key, String value) throws SQLException
	{
		try
		{
			m_jdbcPooledConnection.applyConnectionLabel(key, value);
		}
		catch(UniversalConnectionPoolException ucpExc)
		{
			UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_APPLY_CONNECTION_LABEL, ucpExc);
		}
		if (logger.isLoggable(Level.FINEST))
		{
			logger.log(Level.FINEST, "key:{0}, value:{1}", new Object[]{key, value});
		}
	}
	
	public void removeConnectionLabel(String key) throws SQLException
	{
		try
		{
			m_jdbcPooledConnection.removeConnectionLabel(key);
		}catch(UniversalConnectionPoolException ucpExc)
		{
			UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_REMOVE_CONNECTION_LABEL, ucpExc);
		}
		if (logger.isLoggable(Level.FINEST))
		{
			logger.log(Level.FINEST, "key:{0}", key);
		}
	}
	
	public Properties getConnectionLabels() throws SQLException
	{
		Properties props = null;
		try
		{
			props = m_jdbcPooledConnection.getConnectionLabels();
		}catch(UniversalConnectionPoolException ucpExc)
		{
			UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_LABELS_ERROR, ucpExc);
		}
		// Stays null only if the pooled connection returned null, because the catch always throws.
		return props;
	}
	
	public Properties getUnmatchedConnectionLabels(Properties requestedLabels) throws SQLException
	{
		Properties props = null;
		try
		{
			props = m_jdbcPooledConnection.getUnmatchedConnectionLabels(requestedLabels);	
		}catch(UniversalConnectionPoolException ucpExc)
		{
			UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_UNMATCHED_LABELS_ERROR, ucpExc);
		}
		return props;
	}
	
	public void setConnectionHarvestable(boolean isConnectionHarvestable) throws SQLException
	{
		try
		{
			m_jdbcPooledConnection.setConnectionHarvestable(isConnectionHarvestable);
		}catch(UniversalConnectionPoolException ucpExc)
		{
			UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_CONN_HARVEST_ERROR, ucpExc);
		}
	}
	
	/**
	 * Unlike its neighbours this passes straight through without translating pool exceptions.
	 */
	public boolean isConnectionHarvestable() throws SQLException
	{
		return m_jdbcPooledConnection.isConnectionHarvestable();	
	}
	
	public void registerConnectionHarvestingCallback(ConnectionHarvestingCallback cbk) throws SQLException
	{
		try
		{
			m_jdbcPooledConnection.registerConnectionHarvestingCallback(cbk);
		}
		catch(UniversalConnectionPoolException ucpExc)
		{
			UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_REG_HARVEST_CB_ERROR, ucpExc);
		}
		if (logger.isLoggable(Level.FINEST))
		{
			logger.log(Level.FINEST, "cbk: {0}", cbk);
		}
	}
	
	public void removeConnectionHarvestingCallback() throws SQLException
	{
		try
		{
			m_jdbcPooledConnection.removeConnectionHarvestingCallback();
		}
		catch(UniversalConnectionPoolException ucpExc)
		{
			UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_REMOVE_HARVEST_CB_ERROR, ucpExc);
		}
		logger.finest("removeConnectionHarvestingCallback");
	}
	
	public void registerAbandonedConnectionTimeoutCallback(AbandonedConnectionTimeoutCallback cbk) throws SQLException
	{
		try
		{
			m_jdbcPooledConnection.registerAbandonedConnectionTimeoutCallback(cbk);
		}
		catch(UniversalConnectionPoolException ucpExc)
		{
			UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_REG_ABAN_CB_ERROR, ucpExc);
		}
		if (logger.isLoggable(Level.FINEST))
		{
			logger.log(Level.FINEST, "cbk: {0}", cbk);
		}
	}
	
	public void removeAbandonedConnectionTimeoutCallback() throws SQLException
	{
		try
		{
			m_jdbcPooledConnection.removeAbandonedConnectionTimeoutCallback();
		}
		catch(UniversalConnectionPoolException ucpExc)
		{
			UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_REMOVE_ABAN_CB_ERROR, ucpExc);
		}
		logger.finest("removeAbandonedConnectionTimeoutCallback");
	}
	
	public void registerTimeToLiveConnectionTimeoutCallback(TimeToLiveConnectionTimeoutCallback cbk) throws SQLException
	{
		try
		{
			m_jdbcPooledConnection.registerTimeToLiveConnectionTimeoutCallback(cbk);
		}
		catch(UniversalConnectionPoolException ucpExc)
		{
			UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_REG_TIME_CB_ERROR, ucpExc);
		}
		if (logger.isLoggable(Level.FINEST))
		{
			logger.log(Level.FINEST, "cbk: {0}", cbk);
		}
	}
	
	public void removeTimeToLiveConnectionTimeoutCallback() throws SQLException
	{
		try
		{
			m_jdbcPooledConnection.removeTimeToLiveConnectionTimeoutCallback();
		}
		catch(UniversalConnectionPoolException ucpExc)
		{
			UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_REMOVE_TIME_CB_ERROR, ucpExc);
		}
		logger.finest("removeTimeToLiveConnectionTimeoutCallback");
	}
	
	public boolean isValid() throws SQLException 
	{
		return m_jdbcPooledConnection.isValid();
	}
	
	/**
	 * Marking the pooled connection STATUS_BAD makes every later call through invoke see it as
	 * closed: most calls throw, and isValid/isUsable return false.
	 */
	public void setInvalid() throws SQLException
	{
		try
		{
			m_jdbcPooledConnection.setStatus(UniversalPooledConnectionStatus.STATUS_BAD);
		}catch(UniversalConnectionPoolException ucpExc)
		{
			UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_SETINVALID_ERROR, ucpExc);
		}
		logger.finest("setInvalid() returns");		
	}

	/**
	 * Keyed by the wrapped object's concrete class; a ConcurrentHashMap so proxies can be created
	 * from several threads without external locking.
	 */
	private static Map<Class,Class[]> m_mapKnownInterfaces = 
		new ConcurrentHashMap<Class,Class[]>();
	
	/**
	 * Proxy interface list, cached per concrete class. It covers every interface of the class and
	 * its superclasses plus the five pool interfaces. The cache is a concurrent map, so concurrent
	 * first calls for one class may both compute and store it without corrupting it.
	 */
	protected static Class[] createInterfaces(Object object)
	{
		// The runtime class decides the proxy's interfaces, so a vendor Connection or Statement
		// class exposes all its vendor interfaces through the proxy.
		Class objectClass = object.getClass();
		Class[] knownInterfaces = m_mapKnownInterfaces.get(objectClass);
		if(null != knownInterfaces)
		{
			return knownInterfaces;
		}
		HashSet<Class> interfacesSet = new HashSet<Class>();
		addInterfaces(interfacesSet, objectClass);
		interfacesSet.add(LabelableConnection.class);
		interfacesSet.add(HarvestableConnection.class);
		interfacesSet.add(ConnectionWithAbandonedTimeout.class);
		interfacesSet.add(ConnectionWithTimeToLiveTimeout.class);
        interfacesSet.add(ValidConnection.class);
		// Collecting into a HashSet removes interfaces that both a class and its superclass
		// declare; Proxy.newProxyInstance rejects duplicate interfaces. The array order is
		// unspecified.
		Class[] interfaces = interfacesSet.toArray(new Class[0]);
		m_mapKnownInterfaces.put(objectClass, interfaces);
		return interfaces;
	}
	
	/**
	 * Walks the superclass chain until getSuperclass returns null (after Object), adding only the
	 * interfaces each class declares directly; inherited superinterfaces are still implemented by
	 * the proxy through those.
	 */
	private static void addInterfaces(HashSet interfaces, Class type)
	{
		if (type == null)
			return;
		Class[] proxyInterfaces = type.getInterfaces();
		for(int i=0; i<proxyInterfaces.length; i++)
		{
			final Class proxyInterface = proxyInterfaces[i];
			interfaces.add(proxyInterface);
		}
		addInterfaces(interfaces, type.getSuperclass());
	}

}
