/*
 * Turns raw driver connections into OracleUniversalPooledConnection objects, bound to the owning
 * pool and carrying that pool's failover setting; opening the driver connection itself is done by
 * the inherited DriverConnectionFactoryAdapter behaviour.
 */
package oracle.repackaged.ucp.jdbc.oracle;

import java.sql.Driver;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.repackaged.ucp.ConnectionRetrievalInfo;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.UniversalPooledConnection;
import oracle.repackaged.ucp.jdbc.DriverConnectionFactoryAdapter;
import oracle.repackaged.ucp.jdbc.JDBCConnectionPool;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

/**
 * An implementation of interface ConnectionFactory for the JDBC/Oracle JDBCConnectionPool
 *
 */
public class OracleDriverConnectionFactoryAdapter
       extends          DriverConnectionFactoryAdapter
{
  private static final Logger logger =
    UCPLoggerFactory.createLogger(OracleDriverConnectionFactoryAdapter.class.getCanonicalName());

  /**
   * @hidden
   */
  public OracleDriverConnectionFactoryAdapter(Driver driver,
      String url, Properties connectionProperties
      )
    throws UniversalConnectionPoolException
  {
    super(driver, url, connectionProperties);
  }

  @Override
  public UniversalPooledConnection createPooledConnection(Object connection, 
                                                          ConnectionRetrievalInfo connectionRequestInfo)
    throws UniversalConnectionPoolException
  {
    // The cast assumes this factory is attached to a JDBCConnectionPool; any other pool type
    // throws ClassCastException here.
    JDBCConnectionPool jdbccp = (JDBCConnectionPool) getUniversalConnectionPool();

    // Failover is read from the pool at creation time, so each wrapper records the pool's setting
    // when it was built.
    UniversalPooledConnection pooledConnection = 
        new OracleUniversalPooledConnection(jdbccp, connection, connectionRequestInfo, jdbccp.isFailoverEnabled());

    logger.log(Level.FINEST, "{0}, {1} returns {2}", 
               new Object[]{connection, connectionRequestInfo, pooledConnection});
    return pooledConnection;
  }
}
