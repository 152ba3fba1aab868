/*
 * Base for adapters that create and close raw connections. Subclasses supply createConnection and
 * closeConnection. This class wraps a raw connection as a UniversalPooledConnectionImpl tied to
 * the pool stored through setUniversalConnectionPool. The pool must be set before
 * createPooledConnection is called, since the wrapper takes the stored pool.
 */
package oracle.repackaged.ucp.common;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.repackaged.ucp.ConnectionFactoryAdapter;
import oracle.repackaged.ucp.ConnectionRetrievalInfo;
import oracle.repackaged.ucp.UniversalConnectionPool;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.UniversalPooledConnection;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

public abstract class ConnectionFactoryAdapterBase implements ConnectionFactoryAdapter
{
  private static final Logger logger = UCPLoggerFactory.createLogger(oracle.repackaged.ucp.common.ConnectionFactoryAdapterBase.class.getCanonicalName());

  public abstract Object createConnection(ConnectionRetrievalInfo connectionRetrievalInfo)
    throws UniversalConnectionPoolException;

  public abstract void closeConnection(Object connection)
    throws UniversalConnectionPoolException;

  private UniversalConnectionPool m_universalConnectionPool;

  public UniversalPooledConnection createPooledConnection(Object connection, ConnectionRetrievalInfo connectionRequestInfo)
    throws UniversalConnectionPoolException
  {
    // The stored pool must be a UniversalConnectionPoolBase or the cast throws ClassCastException;
    // if no pool was set, null is passed to the wrapper.
    UniversalConnectionPoolBase connectionPool = (UniversalConnectionPoolBase)getUniversalConnectionPool();

    logger.fine("pooled connection created");
    return new UniversalPooledConnectionImpl(connectionPool, connection, connectionRequestInfo);
  }

  public UniversalConnectionPool getUniversalConnectionPool()
  {
    return m_universalConnectionPool;
  }

  public void setUniversalConnectionPool(UniversalConnectionPool universalConnectionPool)
    throws UniversalConnectionPoolException
  {
    logger.log(Level.FINEST, "universalConnectionPool: {0}", universalConnectionPool);

    // A null pool is refused with an exception, and any pool set earlier stays in place.
    if (universalConnectionPool == null)
    {
      UniversalConnectionPoolException ucpe = UCPErrorHandler.newUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_POOL_NULL);
      logger.throwing(getClass().getName(), "setUniversalConnectionPool", ucpe);
      throw ucpe;
    }
    m_universalConnectionPool = universalConnectionPool;
  }
}
