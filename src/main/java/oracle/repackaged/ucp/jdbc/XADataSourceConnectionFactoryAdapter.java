/*
 * Adapts an XADataSource into the pool's physical-connection factory. createConnection opens an
 * XAConnection with the request's user and password and, when the owning pool is a
 * ConnectionEventListener, registers the pool on that connection. closeConnection removes the same
 * registration before closing. Driver SQLExceptions are turned into
 * UniversalConnectionPoolException.
 */
package oracle.repackaged.ucp.jdbc;

import java.sql.SQLException;
import java.util.logging.Logger;

import javax.sql.ConnectionEventListener;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

import oracle.repackaged.ucp.ConnectionRetrievalInfo;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

public class XADataSourceConnectionFactoryAdapter extends
    JDBCConnectionFactoryAdapter
{
  private static final Logger logger = UCPLoggerFactory.createLogger(
      XADataSourceConnectionFactoryAdapter.class.getCanonicalName());
  protected XADataSource m_xaDataSource;

  public XADataSourceConnectionFactoryAdapter(XADataSource xaDataSource)
      throws UniversalConnectionPoolException
  {
    // A null source is rejected here, so the field starts out non-null for createConnection.
    if (null == xaDataSource)
    {
      UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_JDBC_NOT_XADATASOURCE_NULL);
    }

    m_xaDataSource = xaDataSource;
  }

  public XADataSource getXaDataSource()
  {
    return this.m_xaDataSource;
  }

  @Override
  public Object createConnection(ConnectionRetrievalInfo connectionRequestInfo)
      throws UniversalConnectionPoolException
  {
    // Only JDBC retrieval info carries the user and password; any other type, and null (which
    // fails instanceof), is rejected before the cast.
    if (!(connectionRequestInfo instanceof JDBCConnectionRetrievalInfo))
    {
      UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_JDBC_INVALID_CONNECTIONRETRIEVALINFO_OBJECT);
    }

    JDBCConnectionRetrievalInfo jdbcConnectionRequestInfo = (JDBCConnectionRetrievalInfo) connectionRequestInfo;

    XAConnection xaConnection = null;
    try
    {
      xaConnection = m_xaDataSource.getXAConnection(
          jdbcConnectionRequestInfo.getUser(),
          jdbcConnectionRequestInfo.getPassword());

      // Registering the pool lets it receive close and error events from this XAConnection; a pool
      // that is not a ConnectionEventListener gets no events.
      Object connectionPool = getUniversalConnectionPool();
      if (connectionPool != null && connectionPool instanceof ConnectionEventListener)
      {
        xaConnection.addConnectionEventListener((ConnectionEventListener)connectionPool);
      }
    }
    catch (SQLException sqlException)
    {
      UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_JDBC_XADATASOURCE_SQLEXCEPTION, sqlException);
    }

    logger.finest("connection created");

    return xaConnection;
  }

  @Override
  public void closeConnection(Object connection) throws UniversalConnectionPoolException
  {
    // Anything that is not an XAConnection, null included, is rejected before the cast.
    if (!(connection instanceof XAConnection))
    {
      UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_JDBC_INVALID_XACONNECTIONTYPE);
    }

    XAConnection xaConnection = (XAConnection)connection;

    // The listener is detached before close, mirroring its registration in createConnection.
    Object connectionPool = getUniversalConnectionPool();
    if (connectionPool != null && connectionPool instanceof ConnectionEventListener)
    {
      xaConnection.removeConnectionEventListener((ConnectionEventListener)connectionPool);
    }

    try
    {
      xaConnection.close();
    }
    catch (SQLException sqlException)
    {
      UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_JDBC_XACONNECTIONCLOSE_EXCEPTION);
    }

    logger.finest("connection closed");
  }
}
