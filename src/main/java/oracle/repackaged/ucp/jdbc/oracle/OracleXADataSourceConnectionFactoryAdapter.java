package oracle.repackaged.ucp.jdbc.oracle;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.XADataSource;

import oracle.repackaged.ucp.ConnectionRetrievalInfo;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.UniversalPooledConnection;
import oracle.repackaged.ucp.jdbc.JDBCConnectionPool;
import oracle.repackaged.ucp.jdbc.XADataSourceConnectionFactoryAdapter;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

/**
 * This class implements a factory adapter for creating XA connections that
 * physically connect to an Oracle database.
 */
public class OracleXADataSourceConnectionFactoryAdapter extends XADataSourceConnectionFactoryAdapter
{
    private static final Logger logger = UCPLoggerFactory.createLogger(OracleXADataSourceConnectionFactoryAdapter.class.getCanonicalName());
    
    public OracleXADataSourceConnectionFactoryAdapter(XADataSource xaDataSource) throws UniversalConnectionPoolException
    {
        super(xaDataSource);
        // Copies the URL from the data source into m_url at construction, so it is available
        // before any connection is made.
        initializeUrlFromConnectionFactory();
    }

    /**
     * Creates an Oracle pooled connection object for an XA connection using the XA connection object returned by the XA datasource.
     * @param connection  Object that represents the physical connection as returned by the ConnectionFactoryAdapter layer.
     * @param connectionRequestInfo  Object that contains the request information from the current connection request.
     * @return An OracleUniversalPooledConnection object for the physical connection object.
     */
    public UniversalPooledConnection createPooledConnection(Object connection, ConnectionRetrievalInfo connectionRequestInfo)
                                                     throws UniversalConnectionPoolException
    {
        JDBCConnectionPool jdbccp = (JDBCConnectionPool)getUniversalConnectionPool();
        // The failover flag is taken from the owning pool when each connection is created, not
        // fixed when the adapter is built.
        UniversalPooledConnection pooledConnection = new OracleUniversalPooledConnection(jdbccp, connection, connectionRequestInfo, jdbccp.isFailoverEnabled());
        logger.log(Level.FINEST, "{0}, {1} returns {2}", new Object[]{connection, connectionRequestInfo, pooledConnection});
        
        return pooledConnection;
    }

    /**
     * The class is resolved through the data source's own class loader and the method is called by
     * reflection. If the data source is not an OracleDataSource, or the call fails, the failure is
     * only logged and m_url keeps its previous value.
     */
    public void initializeUrlFromConnectionFactory()
    {
        final Class dsClass = m_xaDataSource.getClass();

        Class cls = null;

        try
        {
            cls = Class.forName("oracle.jdbc.pool.OracleDataSource", true, dsClass.getClassLoader());

            final Method m = cls.getMethod("getURL");
            m_url = (String)m.invoke(m_xaDataSource);

            logger.finest("initializeUrlFromConnectionFactory() succeeded");
        }
        catch (Exception exc)
        {
            logger.throwing(getClass().getName(), "initializeUrlFromConnectionFactory: ", exc);
        }
    }

    /**
     * Writes the URL into the data source by reflection and does not update m_url. A failure is
     * logged and not thrown, so the caller gets no signal that the URL was not applied.
     */
    public void setUrl(final String url)
    {
        final Class dsClass = m_xaDataSource.getClass();

        Class cls = null;

        try
        {
            cls = Class.forName("oracle.jdbc.pool.OracleDataSource", true, dsClass.getClassLoader());

            final Method m = cls.getMethod("setURL", String.class);
            m.invoke(m_xaDataSource, url);

            logger.log(Level.FINEST, "setUrl({0}) succeeded", url);
        }
        catch (Exception exc)
        {
            logger.throwing(getClass().getName(), "setUrl: ", exc);
        }
    }
}
