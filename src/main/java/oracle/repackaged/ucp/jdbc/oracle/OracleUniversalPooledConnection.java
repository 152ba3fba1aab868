/*
 * Wraps one physical Oracle JDBC connection held by the pool and adds validation, statement
 * cancellation, abort, statement-cache sizing and the session identity used for failover. Most
 * methods unwrap the driver connection with getSQLConnection(getPhysicalConnection()) and hand it
 * to FailoverablePooledConnectionHelper, catching and logging the errors; validation failures set
 * the status to STATUS_BAD. initFailoverParameters fills the instance, host, service and database
 * names, which the failover getters getInstance, getService, getHost and getDatabase then return.
 * getInvocationVector builds a table of reflected driver methods for each connection class and
 * keeps it in a static map that all instances share.
 */
package oracle.repackaged.ucp.jdbc.oracle;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.repackaged.ucp.ConnectionRetrievalInfo;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.UniversalPooledConnectionStatus;
import oracle.repackaged.ucp.jdbc.JDBCConnectionPool;
import oracle.repackaged.ucp.jdbc.JDBCUniversalPooledConnection;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

public class OracleUniversalPooledConnection extends JDBCUniversalPooledConnection implements OracleFailoverablePooledConnection, FailoverablePooledConnection
{
    private static final Logger logger = UCPLoggerFactory.createLogger(OracleUniversalPooledConnection.class.getCanonicalName());
    private String m_dataSourceInstanceName;
    private String m_dbUniqueName;
    private String m_hostName;
    private String m_serviceName;
    /**
     * -1 means the number is not yet known; getInstanceNumber stores the looked-up number here and
     * returns it without a new lookup once it is zero or more.
     */
    private int m_instanceId = -1;
    /**
     * The owning pool, used to read the validation SQL and to route close requests.
     */
    private JDBCConnectionPool m_cp = null;
    /**
     * Set to true only by setAsNamedInstanceConnection; nothing sets it back to false after
     * construction.
     */
    private boolean m_isNamedInstanceConn = false;

    public OracleUniversalPooledConnection(JDBCConnectionPool connectionPool, Object connection, ConnectionRetrievalInfo connectionRetrievalInfo, boolean connectionFailoverEnabled) throws UniversalConnectionPoolException
    {
        super(connectionPool, connection, connectionRetrievalInfo, connectionFailoverEnabled);

        logger.log(Level.FINEST, "connectionFailoverEnabled: {0}", connectionFailoverEnabled);
        m_cp = connectionPool;
        m_isNamedInstanceConn = false;
    }

    /**
     * Validation has two stages: the helper's isUsable check, then either a database ping when the
     * pool has no validation SQL, or the superclass SQL check. A null unwrapped connection, a
     * failed stage or any exception leaves valid false, and the finally block marks the connection
     * bad. On the SQL path valid keeps the isUsable result, so any bad marking there is left to
     * super.validate.
     */
    public void validate()
    {
        logger.finest("validating connection");

        boolean valid = false;

        try
        {
            Connection conn = getSQLConnection(getPhysicalConnection());
            if (null != conn)
            {
                valid = FailoverablePooledConnectionHelper.isUsableOnOracleConnection(conn);

                if(valid) {
                    if (null == m_cp.getSQLForValidateConnection()) {
                        valid = FailoverablePooledConnectionHelper.pingDatabaseOnOracleConnection(conn);
                    } else {
                        logger.log(Level.FINEST, "Using SQL command to validate");
                        super.validate();
                    }
                }
            }
        }
        catch (Exception e)
        {
            valid = false;
        }
        finally
        {
            if (valid)
                logger.finest("connection is good");
            else
                setStatus(UniversalPooledConnectionStatus.STATUS_BAD, "connection is bad");
        }
    }

    /**
     * An unwrap failure is reported through UCP_JDBC_ORACLE_FOVR_CONN_NULL with the cause
     * attached.
     */
    protected void initFailoverParameters() throws UniversalConnectionPoolException
    {
        Connection oracleConn = null;

        try {
            oracleConn = getSQLConnection(getPhysicalConnection());
        } catch (Exception e) {
            UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_JDBC_ORACLE_FOVR_CONN_NULL, e);
        }

        // Each key that is absent leaves its field as it was. Present values are trimmed and
        // lowercased, so " ORCL1 " is stored as "orcl1".
        Properties prop = FailoverablePooledConnectionHelper.getSessionInfoOnOracleConnection(oracleConn);
        String val = null;

        if ((val = prop.getProperty("INSTANCE_NAME")) != null) {
            setDataSourceInstanceName(val.trim().toLowerCase());
        }
        if ((val = prop.getProperty("SERVER_HOST")) != null) {
            setHostName(val.trim().toLowerCase());
        }
        if ((val = prop.getProperty("SERVICE_NAME")) != null) {
            setServiceName(val.trim().toLowerCase());
        }
        if ((val = prop.getProperty("DATABASE_NAME")) != null) {
            setDbUniqueName(val.trim().toLowerCase());
        }

        logger.log(Level.FINEST, "Oracle Universal Pooled Connection: {0}", this.toString());
    }

    /**
     * A null connection or an exception returns -1 and stores nothing. If the helper itself
     * returns a negative number, that number is stored but is not treated as cached, so the next
     * call looks it up again.
     */
    public int getInstanceNumber()
    {
        Connection oconn;

        if (m_instanceId >= 0)
            return m_instanceId;

        try
        {
            oconn = getSQLConnection(getPhysicalConnection());
            if(oconn == null) {
                return -1;
            }
            m_instanceId = FailoverablePooledConnectionHelper.getInstanceNumber(oconn);
            return m_instanceId;
        }
        catch (Exception exc)
        {
            logger.log(Level.FINEST, "getSQLConnection: ", exc);
            oconn = null;
        }

        return -1;
    }

    /** getDataSourceInstanceName
     * @return m_dataSourceInstanceName
     */
    public String getDataSourceInstanceName() {
        return m_dataSourceInstanceName;
    }

    /** setDataSourceInstanceName
     * @param dataSourceInstanceName
     */
    public void setDataSourceInstanceName(String dataSourceInstanceName) {
        logger.log(Level.FINEST, "dataSourceInstanceName: {0}", dataSourceInstanceName);
        this.m_dataSourceInstanceName = dataSourceInstanceName;
    }

    /** getDbUniqueName
     * @return m_dbUniqueName
     */
    public String getDbUniqueName() {
        return m_dbUniqueName;
    }

    /** setDbUniqueName
     * @param dbUniqueName
     */
    public void setDbUniqueName(String dbUniqueName) {
        logger.log(Level.FINEST, "dbUniqueName: {0}", dbUniqueName);
        this.m_dbUniqueName = dbUniqueName;
    }

    /** getHostName
     * @return m_hostName
     */
    public String getHostName() {
        return m_hostName;
    }

    /** setHostName
     * @param hostName
     */
    public void setHostName(String hostName) {
        logger.log(Level.FINEST, "hostName: {0}", hostName);
        this.m_hostName = hostName;
    }

    /** getServiceName
     * @return m_serviceName
     */
    public String getServiceName() {
        return m_serviceName;
    }

    /** setServiceName
     * @param serviceName
     */
    public void setServiceName(String serviceName) {
        logger.log(Level.FINEST, "serviceName: {0}", serviceName);
        this.m_serviceName = serviceName;
    }

    /**
     * First cancels the running statement. Then it rolls back only when autocommit is off and the
     * status is still STATUS_NORMAL, so work left open by the timed-out call is undone. Any
     * exception is logged at FINEST and not rethrown.
     */
    void handleTimeout() throws UniversalConnectionPoolException {
        try {
            Connection oconn = getSQLConnection(getPhysicalConnection());

            FailoverablePooledConnectionHelper.cancelOnOracleConnection(oconn);

            if (!oconn.getAutoCommit()
                    && (getStatus() == UniversalPooledConnectionStatus.STATUS_NORMAL)) {
                oconn.rollback();
            }
        } catch (Exception exc) {
            logger.log(Level.FINEST, "cleaning up connection", exc);
        }
    }

    /**
     * The driver cache is changed only when the new size differs from the current one, which is
     * why super.setMaxStatements runs last; calling it first would make the comparison always
     * equal. For example, going from 10 to 0 disables pooling, 10 to 20 enables it with 20, and 10
     * to 10 makes no driver call.
     */
    @Override
    public synchronized void setMaxStatements(int maxStatements) throws SQLException
    {
        logger.log(Level.FINEST, "maxStatements: {0}", maxStatements);

        Connection oconn;

        try
        {
            oconn = getSQLConnection(getPhysicalConnection());
        }
        catch (Exception exc)
        {
            logger.log(Level.FINEST, "getSQLConnection: ", exc);
            oconn = null;
        }

        if (getMaxStatements() != maxStatements)
        {
            if (maxStatements > 0)
                FailoverablePooledConnectionHelper.enableStatementPooling(oconn, maxStatements);
            else
                FailoverablePooledConnectionHelper.disableStatementPooling(oconn);
        }

        super.setMaxStatements(maxStatements);
    }

    /**
     * A null connection returns without changing the status. The status is set to bad before the
     * abort, so the connection stays flagged even if the abort throws.
     */
    protected void abortOracleConnection(final Connection oconn)
    {
        logger.log(Level.FINEST, "aborting connection: {0}", oconn);

        if (oconn == null)
            return;

        try
        {
            setStatus(UniversalPooledConnectionStatus.STATUS_BAD); // mark the connection as bad.
            FailoverablePooledConnectionHelper.abortOracleConnection(oconn);
        }
        catch (Exception e)
        {
            logger.log(Level.FINEST, "caught {0}", e);
        }
    }

    /**
     * Keyed by the concrete connection class. Get and put are separate calls, so two threads can
     * both build a vector for the same class; the later put replaces the earlier one, and both
     * come from the same lookups.
     */
    private static final Map<Class,InvocationVector> oracleConnCache = Collections.synchronizedMap(new HashMap<Class,InvocationVector>());

    /**
     * The internal interface is loaded through the connection class's own class loader, so the
     * lookup runs against the driver that created this connection. If loading fails, c is null and
     * every accessor returns null. Any single method that is not found is also null, so callers
     * must check each Method before invoking it.
     */
    protected InvocationVector getInvocationVector(final Connection oracleConn)
    {
        InvocationVector vector;
        final Class connClass = oracleConn.getClass();

        vector = oracleConnCache.get(connClass);
        if (null != vector)
            return vector;

        Class cls = null;

        try
        {
            cls = Class.forName("oracle.jdbc.internal.OracleConnection", true, connClass.getClassLoader());
        }
        catch (Exception e)
        {
            logger.log(Level.FINEST, "caught {0}", e);
        }

        final Class c = cls;
        
        vector = new InvocationVector()
        {
            // Uses Class.getMethod, so only public methods, including inherited ones, are found. A
            // missing method is logged and yields null instead of an exception.
            private Method getMethod(String method, Class type)
            {
                if (null != c)
                {
                    try
                    {
                        return c.getMethod(method, type);
                    }
                    catch (NoSuchMethodException e)
                    {
                        logger.log(Level.FINEST, "caught {0}", e);
                        return null;
                    }
                }
                else
                {
                    return null;
                }
            }

            private Method getMethod(String method)
            {
                if (null != c)
                {
                    try
                    {
                        return c.getMethod(method);
                    }
                    catch (NoSuchMethodException e)
                    {
                        logger.log(Level.FINEST, "caught {0}", e);
                        return null;
                    }
                }
                else
                {
                    return null;
                }
            }

            // These initializers run when the anonymous object is created, so every reflective
            // lookup happens once per connection class and not once per call.
            private final Method abort = getMethod("abort");
            private final Method cancel = getMethod("cancel");
            private final Method isUsable = getMethod("isUsable");
            private final Method setStatementCacheSize = getMethod("setStatementCacheSize", int.class);
            private final Method setImplicitCachingEnabled = getMethod("setImplicitCachingEnabled", boolean.class);
            private final Method setExplicitCachingEnabled = getMethod("setExplicitCachingEnabled", boolean.class);
            private final Method getServerSessionInfo = getMethod("getServerSessionInfo");
            private final Method pingDatabase = getMethod("pingDatabase");
            private final Method pingDatabaseInt = getMethod("pingDatabase", int.class);
            private final Method getVersionNumber = getMethod("getVersionNumber");

            public Class getConnClass() { return c; }
            public Method getMethodAbort() { return abort; }
            public Method getMethodCancel() { return cancel; }
            public Method getMethodIsUsable() { return isUsable; }
            public Method getMethodSetStatementCacheSize() { return setStatementCacheSize; }
            public Method getMethodSetImplicitCachingEnabled() { return setImplicitCachingEnabled; }
            public Method getMethodSetExplicitCachingEnabled() { return setExplicitCachingEnabled; }
            public Method getMethodGetServerSessionInfo() { return getServerSessionInfo; }
            public Method getMethodPingDatabase() { return pingDatabase; }
            public Method getMethodPingDatabaseInt() { return pingDatabaseInt; }
            public Method getMethodGetVersionNumber() { return getVersionNumber; }
        };

        oracleConnCache.put(connClass, vector);

        return vector;
    }

    /**
     * Each accessor returns the reflected method or null. getConnClass returns the loaded internal
     * interface, not the connection's own class, or null if it could not be loaded.
     */
    interface InvocationVector
    {
        Class getConnClass();
        Method getMethodAbort();
        Method getMethodCancel();
        Method getMethodIsUsable();
        Method getMethodSetStatementCacheSize();
        Method getMethodSetImplicitCachingEnabled();
        Method getMethodSetExplicitCachingEnabled();
        Method getMethodGetServerSessionInfo();
        Method getMethodPingDatabase();
        Method getMethodPingDatabaseInt();
        Method getMethodGetVersionNumber();
    }

    /**
     * Unlike abortOracleConnection, this does not set the status to bad. If unwrapping fails, the
     * helper is still called, with null.
     */
    protected void abortPhysicalConnection() throws UniversalConnectionPoolException
    {
        Connection oconn;
        try
        {
            oconn = getSQLConnection(getPhysicalConnection());
        }
        catch (Exception exc)
        {
            logger.log(Level.FINEST, "getSQLConnection before abort: ", exc);
            oconn = null;
        }

        FailoverablePooledConnectionHelper.abortOracleConnection(oconn);
    }

    /**
     * Returns 0 when unwrapping or the version lookup throws.
     */
    public int getDatabaseVersion() throws UniversalConnectionPoolException
    {
        int dbVersion = 0;
        Connection oconn;
        
        try
        {
        	oconn = getSQLConnection(getPhysicalConnection());

        	return FailoverablePooledConnectionHelper.getDatabaseVersion(oconn);
        }
        catch (Exception exc)
        {
            dbVersion = 0;
            logger.log(Level.FINEST, "getting db version from connection", exc);
        }

        return dbVersion;
    }

    public boolean isNamedInstanceConnection()
    {
        return m_isNamedInstanceConn;
    }

    public void setAsNamedInstanceConnection()
    {
        m_isNamedInstanceConn = true;
    }

    /**
     * Fields not yet filled by initFailoverParameters print as "null".
     */
    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder(1024)
                                    .append("Instance Name: ").append(m_dataSourceInstanceName).append(", ")
                                    .append("DBUniq Name: ").append(m_dbUniqueName).append(", ")
                                    .append("Host Name: ").append(m_hostName).append(", ")
                                    .append("Service Name: ").append(m_serviceName);
        return buf.toString();
    }

    @Override
    public String getInstance() {
        return getDataSourceInstanceName();
    }

    @Override
    public String getService() {
        return getServiceName();
    }

    @Override
    public String getHost() {
        return getHostName();
    }

    @Override
    public String getDatabase() {
        return getDbUniqueName();
    }

    @Override
    public void abort() throws UniversalConnectionPoolException {
        abortPhysicalConnection();
    }

    /**
     * A connection that was never borrowed is taken out of the pool's available set and closed; a
     * borrowed one goes through the pool's normal close path.
     */
    @Override
    public void close(boolean isConnectionBorrowed) throws UniversalConnectionPoolException {
        if (!isConnectionBorrowed) {
            //if this connection has not been taken from the pool yet by a borrow
            m_cp.removeAndCloseOneAvailableConnection(this);
        } else {
            m_cp.closeConnection(this);
        }
    }
}
