/*
 * Calls Oracle driver connection methods through reflection, with no compile-time dependency on
 * the driver. getInvocationVector loads oracle.jdbc.internal.OracleConnection through the
 * connection's own class loader and looks up each needed method once. It caches the result per
 * connection class in a synchronized map. Each helper takes its Method from that vector, and when
 * the method is absent it falls back to plain JDBC or SQL, does nothing, or returns a default.
 * Most failures are logged at FINEST and swallowed.
 */
package oracle.repackaged.ucp.jdbc.oracle;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

public class FailoverablePooledConnectionHelper
{
  private static final Logger logger = UCPLoggerFactory.createLogger(
      FailoverablePooledConnectionHelper.class.getCanonicalName());

  /**
   * Returns the driver's isUsable() result when that method exists, otherwise whether the
   * connection is open; any exception, including a failed invocation, yields false.
   */
  static boolean isUsableOnOracleConnection(Connection oconn)
  {
    boolean ret_value = false;
    try
    {
      Method method = getInvocationVector(oconn).getMethodIsUsable();
      if (null != method)
      {
        ret_value = ((Boolean)method.invoke(oconn, new Object[0])).booleanValue();
        logger.finest("isUsable() invoked successfully");
      }
      else
      {
        logger.finest("failed to invoke isUsable(): no such method");
        ret_value = !oconn.isClosed();
      }
    }
    catch (Exception e)
    {
      logger.log(Level.FINEST, "caught {0}", new Object[] { e });
    }

    logger.log(Level.FINEST, "isUsableOnOracleConnection: {0}", Boolean.valueOf(ret_value));
    return ret_value;
  }

  /**
   * Prefers the driver's getServerSessionInfo() and otherwise queries the session context
   * directly; if either path throws, an empty Properties is returned.
   */
  public static Properties getSessionInfoOnOracleConnection(Connection oconn)
  {
    Properties props = new Properties();
    try
    {
      Method method = getInvocationVector(oconn).getMethodGetServerSessionInfo();

      if (null != method)
      {
        props = (Properties)method.invoke(oconn, new Object[0]);
        logger.finest("getServerSessionInfo successfully invoked");
      }
      else
      {
        logger.finest("failed to invoke getServerSessionInfo: method not found");
        props = getSessionInfoOnOracleConnectionHelper(oconn);
      }
    }
    catch (Exception e)
    {
      logger.log(Level.FINEST, "caught {0}", new Object[] { e });
    }
    finally
    {
      logger.log(Level.FINEST, "getSessionInfoOnOracleConnection returns {0}", props);
    }

    return props;
  }

  /**
   * Reads instance name, server host, service name and database unique name in one query against
   * dual. Each non-null value is stored under its key, and a null column leaves that key absent.
   */
  private static Properties getSessionInfoOnOracleConnectionHelper(Connection connection)
      throws SQLException
  {
    String query = "select sys_context('userenv', 'instance_name')," + 
        "sys_context('userenv', 'server_host')," + 
        "sys_context('userenv', 'service_name')," + 
        "sys_context('userenv', 'db_unique_name') from dual";

    Properties props = new Properties();
    Statement stmt = null;
    ResultSet rs = null;
    try
    {
      stmt = connection.createStatement();
      rs = stmt.executeQuery(query);
      while (rs.next())
      {
        String val = null;
        val = rs.getString(1);
        if (val != null) {
          props.setProperty("INSTANCE_NAME", val);
        }
        val = rs.getString(2);
        if (val != null) {
          props.setProperty("SERVER_HOST", val);
        }
        val = rs.getString(3);
        if (val != null) {
          props.setProperty("SERVICE_NAME", val);
        }
        val = rs.getString(4);
        if (val != null)
          props.setProperty("DATABASE_NAME", val);
      }
    }
    catch (SQLException ea)
    {
      // A query failure is only logged, and the keys set so far are returned, possibly none.
      logger.log(Level.FINEST, "getting session info", ea);
    }
    finally
    {
      // Exceptions from closing the result set or statement are not caught and propagate to the
      // caller.
      if (rs != null) {
        rs.close();
      }
      if (stmt != null) {
        stmt.close();
      }
    }
    return props;
  }

  /**
   * Invokes the driver's cancel() when present; a missing method or any failure raised by the call
   * is only logged.
   */
  static void cancelOnOracleConnection(Connection oconn)
      throws SQLException
  {
    try
    {
      Method method = getInvocationVector(oconn).getMethodCancel();
      if (null != method)
      {
        method.invoke(oconn, new Object[0]);
        logger.finest("conn cancelled successfully");
      }
      else
      {
        logger.finest("failed to cancel a connection: method not found");
      }
    }
    catch (Exception exc)
    {
      logger.log(Level.FINEST, "cancel on connection", exc);
    }
  }

  /**
   * Sets the driver statement cache size to maxStatements, then turns on implicit and explicit
   * caching, each only if the driver has that method. A null connection returns at once. An
   * exception in any step is logged and skips the steps after it.
   */
  static void enableStatementPooling(Connection oconn, int maxStatements) throws SQLException
  {
    logger.log(Level.FINEST, "maxStatements: {0}", Integer.valueOf(maxStatements));
    try
    {
      if (null == oconn)
      {
        logger.finest("failed to get SQL conn");
        return;
      }
      InvocationVector vector = getInvocationVector(oconn);
      Method method = vector.getMethodSetStatementCacheSize();
      if (null != method)
      {
        method.invoke(oconn, new Object[] { Integer.valueOf(maxStatements) });
        logger.finest("setStatementCacheSize invoked");
      }
      method = vector.getMethodSetImplicitCachingEnabled();
      if (null != method)
      {
        method.invoke(oconn, new Object[] { Boolean.valueOf(true) });
        logger.finest("setImplicitCachingEnabled invoked");
      }
      method = vector.getMethodSetExplicitCachingEnabled();
      if (null != method)
      {
        method.invoke(oconn, new Object[] { Boolean.valueOf(true) });
        logger.finest("setExplicitCachingEnabled invoked");
      }
    }
    catch (Exception e)
    {
      logger.log(Level.FINEST, "caught {0}", new Object[] { e });
      if ((e instanceof SQLException))
        throw ((SQLException)e);
    }
  }

  /**
   * Same sequence as enableStatementPooling, but with cache size 0 and both caching modes off, the
   * same per-method checks and the same early stop on an exception.
   */
  static void disableStatementPooling(Connection oconn)
      throws SQLException
  {
    logger.finest("disableStatementPooling");
    try
    {
      if (null == oconn)
      {
        logger.finest("failed to get SQL conn");
        return;
      }
      InvocationVector vector = getInvocationVector(oconn);
      Method method = vector.getMethodSetStatementCacheSize();
      if (null != method)
      {
        method.invoke(oconn, new Object[] { Integer.valueOf(0) });
        logger.finest("setStatementCacheSize invoked");
      }
      method = vector.getMethodSetImplicitCachingEnabled();
      if (null != method)
      {
        method.invoke(oconn, new Object[] { Boolean.valueOf(false) });
        logger.finest("setImplicitCachingEnabled invoked");
      }
      method = vector.getMethodSetExplicitCachingEnabled();
      if (null != method)
      {
        method.invoke(oconn, new Object[] { Boolean.valueOf(false) });
        logger.finest("setExplicitCachingEnabled invoked");
      }
    }
    catch (Exception e)
    {
      logger.log(Level.FINEST, "caught {0}", new Object[] { e });
      if ((e instanceof SQLException))
        throw ((SQLException)e);
    }
  }

  /**
   * Prefers pingDatabase() and otherwise calls pingDatabase(int) with 0, comparing the returned
   * code to the driver class's static DATABASE_OK field. Any exception from the invocation or the
   * field lookup makes the result true, so only a returned code other than DATABASE_OK reports
   * false.
   */
  static boolean pingDatabaseOnOracleConnection(Connection oconn)
  {
    InvocationVector vector = getInvocationVector(oconn);
    Method method = vector.getMethodPingDatabase();
    Object[] arg;
    if (null == method)
    {
      method = vector.getMethodPingDatabaseInt();
      arg = new Object[] { Integer.valueOf(0) };
    }
    else
    {
      arg = new Object[0];
    }
    try
    {
      return vector.getConnClass().getField("DATABASE_OK").getInt(null) == ((Integer)method.invoke(oconn, arg)).intValue();
    }
    catch (Exception e)
    {
      logger.log(Level.FINEST, "caught {0}", new Object[] { e });
    }
    return true;
  }

  /**
   * Null is ignored. Otherwise the driver's abort() is invoked if present, and any failure is
   * logged and swallowed.
   */
  public static void abortOracleConnection(Connection oconn)
  {
    logger.log(Level.FINEST, "aborting connection: {0}", oconn);
    if (oconn == null)
    {
      return;
    }
    try
    {
      Method method = getInvocationVector(oconn).getMethodAbort();
      if (null != method)
      {
        method.invoke(oconn, new Object[0]);
        logger.finest("connection aborted");
      }
      else
      {
        logger.finest("failed to abort connection: method not found");
      }
    }
    catch (Exception ex)
    {
      logger.log(Level.FINEST, "caught {0}", new Object[] { ex });
    }
  }

  /**
   * Keyed by the concrete connection class, so classes from different loaders get separate
   * lookups; entries are only ever added.
   */
  private static final Map<Class, InvocationVector> oracleConnCache = 
        Collections.synchronizedMap(new HashMap());

  protected static InvocationVector getInvocationVector(Connection oracleConn)
  {
    InvocationVector vector = null;
    Class connClass = oracleConn.getClass();

    // A cache hit returns at once; on a miss the vector is built and stored, and two threads
    // missing together may each build one, with the later put kept.
    if (null != (vector = oracleConnCache.get(connClass)))
    {
      return vector;
    }
    Class c = null;
    try
    {
      // Loading through the connection's own class loader finds the driver interface visible to
      // that connection. If loading fails, cls stays null, every Method in the vector is null, and
      // each helper takes its fallback.
      c = Class.forName("oracle.jdbc.internal.OracleConnection", true, connClass
          .getClassLoader());
    }
    catch (Exception e)
    {
      logger.log(Level.FINEST, "caught {0}", new Object[] { e });
    }
    final Class cls = c;

    vector = new InvocationVector()
    {
      // Looks up a public method taking one parameter of the given type; a missing method is
      // logged and yields null.
      private Method getMethod(String method, Class type)
      {
        if (null != cls) {
          try
          {
            return cls.getMethod(method, new Class[] { type });
          }
          catch (NoSuchMethodException e)
          {
            FailoverablePooledConnectionHelper.logger.log(Level.FINEST, "caught {0}", new Object[] { e }); 
          }
        }
        return null;
      }

      private Method getMethod(String method)
      {
        if (null != cls) {
          try
          {
            return cls.getMethod(method);
          }
          catch (NoSuchMethodException e)
          {
            FailoverablePooledConnectionHelper.logger.log(Level.FINEST, "caught {0}", new Object[] { e }); 
          }
        }
        return null;
      }

      // Each lookup runs once per connection class, when the vector is built; a null entry means
      // the driver lacks that signature.
      private final Method abort = getMethod("abort");
      private final Method cancel = getMethod("cancel");
      private final Method isUsable = getMethod("isUsable");
      private final Method setStatementCacheSize = getMethod("setStatementCacheSize", int.class);
      private final Method setImplicitCachingEnabled = getMethod("setImplicitCachingEnabled", boolean.class);
      private final Method setExplicitCachingEnabled = getMethod("setExplicitCachingEnabled", boolean.class);
      private final Method getServerSessionInfo = getMethod("getServerSessionInfo");
      private final Method pingDatabase = getMethod("pingDatabase");
      // Both the no-argument and int forms are resolved so pingDatabaseOnOracleConnection can fall
      // back to the int form.
      private final Method pingDatabaseInt = getMethod("pingDatabase", int.class);

      private final Method getVersionNumber = getMethod("getVersionNumber");

      public Class getConnClass()
      {
        return cls;
      }

      public Method getMethodAbort()
      {
        return this.abort;
      }

      public Method getMethodCancel()
      {
        return this.cancel;
      }

      public Method getMethodIsUsable()
      {
        return this.isUsable;
      }

      public Method getMethodSetStatementCacheSize()
      {
        return this.setStatementCacheSize;
      }

      public Method getMethodSetImplicitCachingEnabled()
      {
        return this.setImplicitCachingEnabled;
      }

      public Method getMethodSetExplicitCachingEnabled()
      {
        return this.setExplicitCachingEnabled;
      }

      public Method getMethodGetServerSessionInfo()
      {
        return this.getServerSessionInfo;
      }

      public Method getMethodPingDatabase()
      {
        return this.pingDatabase;
      }

      public Method getMethodPingDatabaseInt()
      {
        return this.pingDatabaseInt;
      }

      public Method getMethodGetVersionNumber()
      {
        return this.getVersionNumber;
      }
    };
    oracleConnCache.put(connClass, vector);
    return vector;
  }

  /**
   * Widens the driver's Short getVersionNumber() result to int; 0 means the method is missing or
   * the call failed.
   */
  public static int getDatabaseVersion(Connection oconn) throws UniversalConnectionPoolException
  {
    int dbVersion = 0;
    try
    {
      Method method = getInvocationVector(oconn).getMethodGetVersionNumber();
      if (null != method)
      {
        dbVersion = ((Short)method.invoke(oconn, new Object[0])).shortValue();
        logger.finest("db version obtained successfully");
      }
      else
      {
        logger.finest("failed to get db version: method not found");
      }
    }
    catch (Exception exc)
    {
      dbVersion = 0;
      logger.log(Level.FINEST, "getting db version from connection", exc);
    }
    return dbVersion;
  }

  /**
   * Queries the session's instance number with plain SQL rather than reflection. Returns -1 when
   * the query raises an SQLException, and exceptions from closing still propagate.
   */
  public static int getInstanceNumber(Connection connection)
      throws SQLException
  {
    String query = "select sys_context('userenv', 'instance') from dual";

    int instId = -1;
    Statement stmt = null;
    ResultSet rs = null;
    try
    {
      stmt = connection.createStatement();
      rs = stmt.executeQuery(query);
      rs.next();
      instId = rs.getInt(1);
    }
    catch (SQLException ea)
    {
      logger.log(Level.FINEST, "getting instance id", ea);
      instId = -1;
    }
    finally
    {
      if (rs != null) {
        rs.close();
      }
      if (stmt != null) {
        stmt.close();
      }
    }
    return instId;
  }

  /**
   * One vector per connection class: getConnClass gives the loaded driver interface or null, and
   * each getter gives the resolved Method, or null when it is unavailable.
   */
  static abstract interface InvocationVector
  {
    public abstract Class getConnClass();
    public abstract Method getMethodAbort();
    public abstract Method getMethodCancel();
    public abstract Method getMethodIsUsable();
    public abstract Method getMethodSetStatementCacheSize();
    public abstract Method getMethodSetImplicitCachingEnabled();
    public abstract Method getMethodSetExplicitCachingEnabled();
    public abstract Method getMethodGetServerSessionInfo();
    public abstract Method getMethodPingDatabase();
    public abstract Method getMethodPingDatabaseInt();
    public abstract Method getMethodGetVersionNumber();
  }
}
