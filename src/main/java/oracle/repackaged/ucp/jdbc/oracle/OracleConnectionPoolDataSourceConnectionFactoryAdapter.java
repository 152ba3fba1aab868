/*
 * Turns each new connection from a ConnectionPoolDataSource into an
 * OracleUniversalPooledConnection and keeps the pool's URL in step with that data source. The
 * constructor reads the URL as soon as the parent has stored the data source, and setUrl writes a
 * new URL back. Both reach the driver's OracleDataSource getURL and setURL methods by reflection,
 * so this class has no compile-time link to the driver.
 */
package oracle.repackaged.ucp.jdbc.oracle;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.ConnectionPoolDataSource;

import oracle.repackaged.ucp.ConnectionRetrievalInfo;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.UniversalPooledConnection;
import oracle.repackaged.ucp.jdbc.ConnectionPoolDataSourceConnectionFactoryAdapter;
import oracle.repackaged.ucp.jdbc.JDBCConnectionPool;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

public class OracleConnectionPoolDataSourceConnectionFactoryAdapter extends ConnectionPoolDataSourceConnectionFactoryAdapter
{
  // Debug tracing
  private static final Logger logger =
      UCPLoggerFactory.createLogger(OracleConnectionPoolDataSourceConnectionFactoryAdapter.class.getCanonicalName());

  public OracleConnectionPoolDataSourceConnectionFactoryAdapter(ConnectionPoolDataSource connectionPoolDataSource)
    throws UniversalConnectionPoolException
  {
    super(connectionPoolDataSource);

    // Initialize url from connection factory
    initializeUrlFromConnectionFactory();
  }

  @Override
  public UniversalPooledConnection createPooledConnection(
    Object connection,
    ConnectionRetrievalInfo connectionRequestInfo)
    throws UniversalConnectionPoolException
  {
    // A pool that is not a JDBCConnectionPool fails here with a ClassCastException.
    JDBCConnectionPool jdbccp = (JDBCConnectionPool)getUniversalConnectionPool();
    // The failover flag is read from the pool each time a connection is wrapped, so a later change
    // on the pool affects only connections created after it.
    UniversalPooledConnection universalPooledConnection = new OracleUniversalPooledConnection(jdbccp, connection, connectionRequestInfo, jdbccp.isFailoverEnabled());

    logger.log(Level.FINEST, "{0}, {1} returns {2}", new Object[]{connection, connectionRequestInfo, universalPooledConnection});

    return universalPooledConnection;
  }

  @Override
  public void initializeUrlFromConnectionFactory()
  {
    // Check if the data source is an instance of oracle.jdbc.pool.OracleDataSource
    // Share the class loader of the original data source class
    Class dsClass = m_connectionPoolDataSource.getClass();
    Class cls = null;
    
    try
    {
    // Loading through the data source's own class loader finds the driver class that the data
    // source was built from, even when this adapter's loader cannot see it.
    cls = Class.forName("oracle.jdbc.pool.OracleDataSource", true, dsClass.getClassLoader());
    Method m = cls.getMethod("getURL");
    // If the data source is not an OracleDataSource, invoke throws IllegalArgumentException; m_url
    // then keeps the value it already had.
    m_url = (String)m.invoke(m_connectionPoolDataSource);

    logger.finest("initializeUrlFromConnectionFactory() succeeded");
    }
    catch(Exception exc)
    {
        // Failures are only logged at FINER, so the constructor still succeeds when no URL can be
        // read.
        logger.throwing( this.getClass().getName(), "initializeUrlFromConnectionFactory: ", exc );
    }
  }
  

  @Override
  public void setUrl(String url)
  {
    // Check if the data source is an instance of oracle.jdbc.pool.OracleDataSource
    // Share the class loader of the original data source class
    Class dsClass = m_connectionPoolDataSource.getClass();
    Class cls = null;
    
    try
    {
    cls = Class.forName("oracle.jdbc.pool.OracleDataSource", true, dsClass.getClassLoader());
    Method m = cls.getMethod("setURL", String.class);
    // On any failure nothing is changed and the error is only logged, as in
    // initializeUrlFromConnectionFactory.
    m.invoke(m_connectionPoolDataSource, url);

    logger.log(Level.FINEST, "setUrl({0}) succeeded", url);
    }
    catch(Exception exc)
    {
        logger.throwing( this.getClass().getName(), "setUrl: ", exc );
    }
  }
}
