package oracle.repackaged.ucp.jdbc.oracle;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.repackaged.ucp.ConnectionRetrievalInfo;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.UniversalPooledConnection;
import oracle.repackaged.ucp.jdbc.DataSourceConnectionFactoryAdapter;
import oracle.repackaged.ucp.jdbc.JDBCConnectionPool;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

public class OracleDataSourceConnectionFactoryAdapter extends DataSourceConnectionFactoryAdapter
{
  // Debug tracing
  private static final Logger logger =
      UCPLoggerFactory.createLogger(OracleDataSourceConnectionFactoryAdapter.class.getCanonicalName());

  public OracleDataSourceConnectionFactoryAdapter(DataSource dataSource)
    throws UniversalConnectionPoolException
  {
    // The URL is read after super(), which stores m_dataSource. A data source that is not an
    // Oracle one leaves m_url as the parent left it.
    super(dataSource);
    initializeUrlFromConnectionFactory();
  }

  @Override
  public UniversalPooledConnection createPooledConnection(
    Object connection,
    ConnectionRetrievalInfo connectionRequestInfo)
    throws UniversalConnectionPoolException
  {
    JDBCConnectionPool jdbccp = (JDBCConnectionPool)getUniversalConnectionPool();
    UniversalPooledConnection pooledConnection = new OracleUniversalPooledConnection(jdbccp, connection, connectionRequestInfo, jdbccp.isFailoverEnabled());

    logger.log(Level.FINEST, "{0}, {1} returns {2}", new Object[]{connection, connectionRequestInfo, pooledConnection});

    return pooledConnection;
  }

  /**
   * Initializes the url for the pool from the connection
   * factory.
   */
  @Override
  public void initializeUrlFromConnectionFactory()
  {
    // Check if the data source is an instance of oracle.jdbc.pool.OracleDataSource
    // Share the class loader of the original data source class
    Class dsClass = m_dataSource.getClass();
    Class cls = null;
    
    try
    {
    // Resolving through the data source's class loader matters when the driver and the pool are
    // loaded by different loaders. With the pool's loader, the lookup could fail or find a
    // different class.
    cls = Class.forName("oracle.jdbc.pool.OracleDataSource", true, dsClass.getClassLoader());
    Method m = cls.getMethod("getURL");
    m_url = (String)m.invoke(m_dataSource);

    logger.finest("initializeUrlFromConnectionFactory() succeeded");
    }
    catch(Exception exc)
    {
        logger.throwing( this.getClass().getName(), "initializeUrlFromConnectionFactory: ", exc );
    }
  }

  /**
   * Sets the url for this pool.
   */
  @Override
  public void setUrl(String url)
  {
    // Check if the data source is an instance of oracle.jdbc.pool.OracleDataSource
    // Share the class loader of the original data source class
    Class dsClass = m_dataSource.getClass();
    Class cls = null;
    
    try
    {
    cls = Class.forName("oracle.jdbc.pool.OracleDataSource", true, dsClass.getClassLoader());
    Method m = cls.getMethod("setURL", String.class);
    // A failure is swallowed after logging, so callers cannot tell whether the URL was applied.
    m.invoke(m_dataSource, url);

    logger.log(Level.FINEST, "setUrl({0}) succeeded", url);
    }
    catch(Exception exc)
    {
        logger.throwing( this.getClass().getName(), "setUrl: ", exc );
    }
  }
}
