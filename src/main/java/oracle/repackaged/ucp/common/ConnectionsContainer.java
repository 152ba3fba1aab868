/*
 * Bookkeeping for a pool's connections: a total count, a count of pending creation requests, two
 * maps of borrowed connections split by whether they may be harvested, and an AvailableConnections
 * holder for idle ones. The pool may grow while created plus pending stays below the subclass's
 * maximum. A creation request is counted when it starts, then moved into the total when it
 * completes or withdrawn if cancelled.
 */
package oracle.repackaged.ucp.common;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.UniversalPooledConnection;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

abstract class ConnectionsContainer 
{
  private static final Logger logger = UCPLoggerFactory.createLogger(oracle.repackaged.ucp.common.ConnectionsContainer.class.getCanonicalName());
  
  static final int INITIAL_CAPACITY = 1024;

  private int m_connectionCreateRequests = 0;
  int m_allConnections = 0;
  
  /**
   * Both borrowed maps are returned directly by their getters, not copied, so callers change this
   * container's state through them.
   */
  private final Map<Object, UniversalPooledConnection> m_inUseHarvestableConnections = new HashMap<>(INITIAL_CAPACITY);
  private final Map<Object, UniversalPooledConnection> m_inUseNonHarvestableConnections = new HashMap<>(INITIAL_CAPACITY);
  private AvailableConnections m_availableConnections;

  ConnectionsContainer(UniversalConnectionPoolImpl cp)
    throws UniversalConnectionPoolException
  {
    // Starts with the labeled implementation; setAvailableConnections can swap in another.
    m_availableConnections = new AvailableConnectionsManyCollectionsWithLabels(cp);
  }

  abstract int getMaxPoolSize(); 

  int getAllConnections()
  {
    return m_allConnections;
  }

  synchronized Map<Object, UniversalPooledConnection> getHarvestableConnections()
  {
    return m_inUseHarvestableConnections;
  }

  synchronized Map<Object, UniversalPooledConnection> getNonHarvestableConnections()
  {
    return m_inUseNonHarvestableConnections;
  }

  synchronized AvailableConnections getAvailableConnections()
  {
    return m_availableConnections;
  }

  synchronized void setAvailableConnections(AvailableConnections availableConnections)
  {
    m_availableConnections = availableConnections;
  }
  
  void addNewConnectionCreateRequest()
  {
    m_connectionCreateRequests++;
  }

  void cancelConnectionCreateRequest()
  {
    m_connectionCreateRequests--;
  }

  int getNumConnectionCreateRequests()
  {
    return m_connectionCreateRequests;
  }

  void updateConnectionCreatedInfo(UniversalPooledConnection conn)
  {
    // Turns one pending request into a created connection, so it must follow a matching
    // addNewConnectionCreateRequest or the pending count goes negative.
    m_connectionCreateRequests--;
    m_allConnections++;
  }

  boolean isThereRoomToGrowPool()
  {
    // Example: 8 created plus 2 pending against a maximum of 10 gives 10 < 10, which is false, so
    // the pool counts as full.
    return m_allConnections + m_connectionCreateRequests < getMaxPoolSize();
  }

  synchronized UniversalPooledConnection[] getAllBorrowedConnections()
  {
    int i = 0;
    // Harvestable connections fill the array first, then non-harvestable ones.
    UniversalPooledConnection aupc[] = new UniversalPooledConnection[m_inUseHarvestableConnections.size() + m_inUseNonHarvestableConnections.size()];

    for (UniversalPooledConnection upc : m_inUseHarvestableConnections.values()) 
      aupc[i++] = upc;
    
    for (UniversalPooledConnection upc : m_inUseNonHarvestableConnections.values()) 
      aupc[i++] = upc;

    return aupc;
  }

  synchronized int getBorrowedConnectionsCount()
  {
    return m_inUseHarvestableConnections.size() + m_inUseNonHarvestableConnections.size();
  }

  public synchronized String toString()
  {
    int all = m_allConnections;
    int inUseHarvestable = m_inUseHarvestableConnections.size();
    int inUseNonHarvestable = m_inUseNonHarvestableConnections.size();
    int available = m_availableConnections.getNumAvailableConnections();
    int pending = m_connectionCreateRequests;
    int max = getMaxPoolSize();
    // Example output: "all: 10, avail: 4, borrowed: 6,  pending: 0,  max: 12", with an extra space
    // before pending and max.
    return new StringBuilder().append("all: ").append(all).append(", ").append("avail: ").append(available).append(", ").append("borrowed: ").append(inUseHarvestable + inUseNonHarvestable).append(", ").append(" pending: ").append(pending).append(", ").append(" max: ").append(max).toString();
  }
}
