/*
 * Holds a pool's idle connections in one collection and ignores retrieval info and labels. The
 * supplied collection is wrapped with Collections.synchronizedCollection, and each mutating method
 * also synchronizes on this object. Removal by info simply takes the first connection in iteration
 * order. closeAllConnections empties the collection under the lock, then closes the physical
 * connections outside it.
 */
package oracle.repackaged.ucp.common;

import java.util.Collection;
import java.util.Collections;
import java.util.logging.Logger;

import oracle.repackaged.ucp.ConnectionRetrievalInfo;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.UniversalPooledConnection;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

public class AvailableConnectionsOneCollection extends AvailableConnectionsBase
{
  private static final Logger logger = UCPLoggerFactory.createLogger(oracle.repackaged.ucp.common.AvailableConnectionsOneCollection.class.getCanonicalName());

  private final Collection m_availableConnections;
  
  public AvailableConnectionsOneCollection(UniversalConnectionPoolImpl cp, Collection availableConnections)
    throws UniversalConnectionPoolException
  {
    super(cp);
    if (availableConnections == null)
    {
      UniversalConnectionPoolException ucpe = UCPErrorHandler.newUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_POOL_AVAILABLECONNECTIONS_NULL);
      logger.throwing(getClass().getName(), "AvailableConnectionsOneCollection", ucpe);
      throw ucpe;
    }
    // Because of the wrapper, code iterating over the collection returned by
    // getAvailableConnections must synchronize on that returned object, as the wrapper requires
    // for iteration.
    m_availableConnections = Collections.synchronizedCollection(availableConnections);
  }

  public synchronized Collection getAvailableConnections(ConnectionRetrievalInfo connectionRetrievalInfo)
  {
    return m_availableConnections;
  }

  public synchronized void addAvailableConnection(UniversalPooledConnection connection)
  {
    // Only a real insertion signals notifyAvailable, using the connection's own retrieval info.
    if (m_availableConnections.add(connection))
      notifyAvailable(connection.getConnectionRetrievalInfo());
  }

  public synchronized boolean removeAvailableConnection(UniversalPooledConnection connection)
  {
    return m_availableConnections.remove(connection);
  }

  public synchronized UniversalPooledConnection removeAvailableConnection(ConnectionRetrievalInfo cri)
  {
    return removeAvailableConnection();
  }
  
  public synchronized UniversalPooledConnection removeAvailableConnection()
  {
    // Returns null when the collection is empty; otherwise the first element in iteration order is
    // taken out and returned.
    if (m_availableConnections.size() > 0)
    {
      UniversalPooledConnection connection = (UniversalPooledConnection)m_availableConnections.iterator().next();
      m_availableConnections.remove(connection);
      return connection;
    }
    return null;
  }

  public void closeAllConnections()
  {
    UniversalPooledConnection[] connsToClose;
    synchronized (this)
    {
      connsToClose = getAllAvailableConnections();
      for (int i = 0; i < connsToClose.length; i++) 
        removeAvailableConnection(connsToClose[i]);
    }
    UniversalConnectionPoolImpl cp = getConnectionPool();
    for (int i = 0; i < connsToClose.length; i++)
      cp.closePhysicalConnection(connsToClose[i].getPhysicalConnection());

    logger.finest("all connections closed");
  }

  public synchronized int getNumAvailableConnections()
  {
    return m_availableConnections.size();
  }
  
  /**
   * Always 0, because this container keeps no labeled connections.
   */
  public int getNumAvailableLabeledConnections() 
  {
    return 0;
  }
  
  public synchronized UniversalPooledConnection[] getAllAvailableConnections()
  {
    // The array is sized from the current size while the lock is held, so toArray fills it exactly
    // instead of allocating a new one.
    UniversalPooledConnection[] connections = new UniversalPooledConnection[m_availableConnections.size()];
    m_availableConnections.toArray(connections);
    return connections;
  }
}
