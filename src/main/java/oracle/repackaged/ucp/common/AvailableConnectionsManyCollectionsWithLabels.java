/*
 * Keeps a pool's idle connections in two halves. Connections whose retrieval info has no labels go
 * to the parent class's structures. Labeled ones go into a map keyed by the retrieval info itself,
 * with one collection per distinct key. Each public method checks getLabels() first and hands the
 * unlabeled case to the parent, so the halves never mix. A separate counter tracks labeled
 * connections, and the total count and the snapshot array combine both halves under this object's
 * monitor.
 */
package oracle.repackaged.ucp.common;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.repackaged.ucp.ConnectionRetrievalInfo;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.UniversalPooledConnection;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

public class AvailableConnectionsManyCollectionsWithLabels extends AvailableConnectionsManyCollections
{
  private static final Logger logger = UCPLoggerFactory.createLogger(AvailableConnectionsManyCollectionsWithLabels.class.getCanonicalName());
    
  /**
   * Keyed by ConnectionRetrievalInfo, so lookups rely on its equals and hashCode; requests with
   * equal info share one collection.
   */
  private final Map m_availableLabeledConnections = new HashMap(INITIAL_CAPACITY);
  /**
   * Must equal the summed sizes of the map's collections, because getAllAvailableConnections sizes
   * its array from it; it changes only when add or remove really alters a collection.
   */
  private int m_numAvailableLabeledConnections = 0;
  
  public AvailableConnectionsManyCollectionsWithLabels(UniversalConnectionPoolImpl cp)
    throws UniversalConnectionPoolException
  {
    super(cp);
  }
  
  private Collection createAvailableConnectionsCollection(ConnectionRetrievalInfo connectionRequestInfo)
  {
    Collection connections = getConnectionPool().createCollection();
    m_availableLabeledConnections.put(connectionRequestInfo, connections);
    logger.finest("available connections collection created");
    return connections;
  }

  public synchronized Collection getAvailableConnections(ConnectionRetrievalInfo connectionRetrievalInfo)
  {    
    // Unlabeled requests are served by the parent. A labeled request with no entry yet gets an
    // empty collection created and stored, so the result is never null.
    if (connectionRetrievalInfo.getLabels() == null)
      return super.getAvailableConnections(connectionRetrievalInfo);
    
    Collection connections = (Collection)m_availableLabeledConnections.get(connectionRetrievalInfo);
    if (connections == null)
      connections = createAvailableConnectionsCollection(connectionRetrievalInfo);

    logger.finest("available connections: " + connections.size());
    return connections;
  }

  public synchronized void addAvailableConnection(UniversalPooledConnection connection)
  {
    ConnectionRetrievalInfo cri = connection.getConnectionRetrievalInfo();
    if (cri.getLabels() == null)
    {
      super.addAvailableConnection(connection);
      return;
    }
    
    Collection connections = (Collection)m_availableLabeledConnections.get(cri);
    if (connections == null)
    {
      connections = createAvailableConnectionsCollection(cri);
      logger.finest("available conections collection created");
    }
    // When add returns false, both the counter and notifyAvailable are skipped, so a repeated add
    // neither inflates the count nor signals a waiter.
    if (connections.add(connection))
    {
      m_numAvailableLabeledConnections++;
      notifyAvailable(cri);
      logger.finest("available conection added");      
    }
  }

  public synchronized boolean removeAvailableConnection(UniversalPooledConnection connection)
  {
    ConnectionRetrievalInfo cri = connection.getConnectionRetrievalInfo();
    if (cri.getLabels() == null)
      return super.removeAvailableConnection(connection);
    
    Collection connections = (Collection)m_availableLabeledConnections.get(cri);
    // A missing key, or a connection absent from its collection, returns false and leaves the
    // counter untouched.
    if ((connections != null) && (connections.remove(connection)))
    {
      m_numAvailableLabeledConnections--;
      logger.finest("available connection removed");
      return true;
    }
    return false;
  }

  public synchronized UniversalPooledConnection removeAvailableConnection(ConnectionRetrievalInfo connectionRetrievalInfo)
  {
    // For labeled info this returns null and removes nothing; only the unlabeled case takes a
    // connection, through the parent.
    if (connectionRetrievalInfo.getLabels() == null)
      return super.removeAvailableConnection(connectionRetrievalInfo);
    else
      return null;
  }
  
  public void closeAllConnections()
  {
    UniversalPooledConnection[] connsToClose;
    // The snapshot and the clearing of both halves and both counters happen in one locked step.
    // The physical closes run after the lock is released, so a slow close does not hold up other
    // synchronized calls on this object.
    synchronized (this)
    {
      connsToClose = getAllAvailableConnections();
      m_availableLabeledConnections.clear();
      m_availableConnections.clear();
      m_numAvailableLabeledConnections = 0;
      m_numAvailableConnections = 0;
    }
    UniversalConnectionPoolImpl cp = getConnectionPool();
    for (int i = 0; i < connsToClose.length; i++)
      cp.closePhysicalConnection(connsToClose[i].getPhysicalConnection());
    
    logger.finest("all conections closed");
  }

  public synchronized int getNumAvailableConnections()
  {
    // Example: labeled groups holding 2 and 1 connections plus 3 unlabeled ones give 3 + 3 = 6.
    return m_numAvailableLabeledConnections + super.getNumAvailableConnections();
  }

  public synchronized int getNumAvailableLabeledConnections()
  {
    return m_numAvailableLabeledConnections;
  }

  public synchronized UniversalPooledConnection[] getAllAvailableConnections()
  {
    // Both branches build the same array: unlabeled connections first, then each labeled group in
    // map iteration order. The length is the combined count, so each counter must match its
    // collections for the fill to come out exact.
    if (logger.isLoggable(Level.FINEST))
    {
      UniversalPooledConnection[] connections = new UniversalPooledConnection[getNumAvailableConnections()];
      int i = 0;

      Iterator itLabelGroups = m_availableConnections.values().iterator();
      while (itLabelGroups.hasNext())
      {
        Iterator itEntries = ((Collection)itLabelGroups.next()).iterator();
        while (itEntries.hasNext())
          connections[i++] = (UniversalPooledConnection)itEntries.next();
      }
      itLabelGroups = m_availableLabeledConnections.values().iterator();
      while (itLabelGroups.hasNext())
      {
        Iterator itEntries = ((Collection)itLabelGroups.next()).iterator();
        while (itEntries.hasNext())
          connections[i++] = (UniversalPooledConnection)itEntries.next();
      }
      logger.log(Level.FINEST, "available conections: {0}", connections.length);
      return connections;
    }
    
    UniversalPooledConnection[] connections = new UniversalPooledConnection[getNumAvailableConnections()];
    int i = 0;
      
    Iterator itLabelGroups = m_availableConnections.values().iterator();
    while (itLabelGroups.hasNext())
    {
        Iterator itEntries = ((Collection)itLabelGroups.next()).iterator();
        while (itEntries.hasNext()) {
            connections[i++] = (UniversalPooledConnection)itEntries.next();
        }
    }
    
    itLabelGroups = m_availableLabeledConnections.values().iterator();
    while (itLabelGroups.hasNext())
    {
        Iterator itEntries = ((Collection)itLabelGroups.next()).iterator();
        while (itEntries.hasNext()) {
            connections[i++] = (UniversalPooledConnection)itEntries.next();
        }
    }
      
    return connections;
  }
}
