/*
 * Keeps idle connections in a map from retrieval info to a separate collection per key, alongside
 * a running total count. Each collection is created on first use through the pool's collection
 * factory. Adding a connection notifies the pool's borrow queue for its key so a waiting borrower
 * can be served; removal can target a key, a specific connection or any key. Every map access and
 * count change happens while this object's monitor is held. Closing all connections detaches them
 * under the lock but closes the physical connections after the lock is released.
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

/**
 * Manages available connections in multiple collections.
 * One collection corresponds to one instance of ConnectionRetrievalInfo.
 */
public class AvailableConnectionsManyCollections extends AvailableConnectionsBase 
{
    private static final Logger logger =
            UCPLoggerFactory.createLogger(AvailableConnectionsManyCollections.class.getCanonicalName());

    // Collection<UniversalPooledConnection> by ConnectionRetrievalInfo
    protected final Map<ConnectionRetrievalInfo, Collection<UniversalPooledConnection>> m_availableConnections
            = new HashMap<> (INITIAL_CAPACITY);
          
    /**
     * Running total across all per-key collections; the array built in getAllAvailableConnections
     * is sized from it.
     */
    protected int m_numAvailableConnections = 0;

    /**
     * Constructor
     * @param cp
     * @throws UniversalConnectionPoolException
     */
    public AvailableConnectionsManyCollections(UniversalConnectionPoolImpl cp) throws UniversalConnectionPoolException
    {
            super(cp);
    }
 
    /**
     * Creates the available connections collection
     * @param connectionRequestInfo
     * @return the created collection
     */
    private Collection createAvailableConnectionsCollection(ConnectionRetrievalInfo connectionRequestInfo)
    {
        // Callers must already hold this object's monitor, because this writes into a HashMap,
        // which is not synchronized.
        Collection<UniversalPooledConnection> connections = getConnectionPool().createCollection();
        m_availableConnections.put(connectionRequestInfo, connections);
        logger.finest("available connections collection created");
        return connections;
    }

    @Override
    public synchronized Collection getAvailableConnections(ConnectionRetrievalInfo connectionRetrievalInfo)
    {
        // A missing key gets a new empty collection registered for it, so even a read-only query
        // adds a map entry.
        Collection connections = m_availableConnections.get(connectionRetrievalInfo);
        if (connections == null)
        {
                connections = createAvailableConnectionsCollection(connectionRetrievalInfo);
        }
        else
        {
            logger.finest("available connections collection found");
        }

        return connections;
    }

    @Override
    public void addAvailableConnection(UniversalPooledConnection connection)
    {
        // The key is read before the lock is taken; the same key then selects the collection and
        // is passed to the borrow-queue notification.
        ConnectionRetrievalInfo cri = connection.getConnectionRetrievalInfo();
        synchronized(this) {
            Collection<UniversalPooledConnection> connections = m_availableConnections.get(cri);
            if (connections == null)
            {
                connections = createAvailableConnectionsCollection(cri);
            }

            // The count rises and waiters are notified only when add returns true, so a collection
            // that rejects the element leaves both untouched.
            if (connections.add(connection))
            {
                m_numAvailableConnections++;
                notifyAvailable(cri);
                logger.finest("available connection added");
            }
        }
    }

    @Override
    public synchronized boolean removeAvailableConnection(UniversalPooledConnection conn)
    {
        Collection<UniversalPooledConnection> connections = m_availableConnections.get(conn.getConnectionRetrievalInfo());
        if (connections != null)
        {
            // remove the connection
            if (connections.remove(conn))
            {
                m_numAvailableConnections--;
                logger.finest("available connection removed");
                return true;
            }
            else
            {
                logger.finest("available connection not removed");
            }
        }
        else
        {
            logger.finest("available connections collection is empty");
        }
        return false;
    }

    @Override
    public synchronized UniversalPooledConnection removeAvailableConnection(ConnectionRetrievalInfo cri)
    {
        Collection<UniversalPooledConnection> connections = m_availableConnections.get(cri);
        if (null == connections)
        {
            return null;
        }
        // Takes whatever element the collection's iterator yields first and removes it through the
        // iterator; an existing but empty collection also yields null.
        Iterator<UniversalPooledConnection> iter = connections.iterator();
        if (iter.hasNext())
        {
            UniversalPooledConnection conn = iter.next();
            iter.remove();
            m_numAvailableConnections--;
            return conn;
        }
        return null;
    }

    @Override
    public synchronized UniversalPooledConnection removeAvailableConnection()
    {
        UniversalPooledConnection conn = null;
        // Scans the keys in HashMap iteration order, which is unspecified, and takes the first
        // element of the first non-empty collection; returns null when all collections are empty
        // or none exist.
        for (Collection<UniversalPooledConnection> conns : m_availableConnections.values())
        {
            Iterator<UniversalPooledConnection> iter = conns.iterator();
            if (iter.hasNext())
            {
                conn = iter.next();
                iter.remove();
                m_numAvailableConnections--;
                break;
            }
        }
        return conn;
    }

    @Override
    public void closeAllConnections()
    {
        UniversalPooledConnection[] connsToClose;
        synchronized(this) {
            // The snapshot and the detaching happen under one lock hold, so no connection can be
            // borrowed between being collected and being removed.
            connsToClose = getAllAvailableConnections();
            // remove all the available connections from the data structures
            for (int i = 0; i<connsToClose.length; i++)
            {
                // Re-entrant call: the monitor is already held, so the synchronized remove does
                // not block, and each successful removal decrements the count.
                removeAvailableConnection(connsToClose[i]);
            }
            // Forces the count to zero even if it had drifted from the collections' actual sizes.
            m_numAvailableConnections = 0;
        }
        // then close the physical connections
        UniversalConnectionPoolImpl cp = getConnectionPool();
        // Physical closes run after the monitor is released, so slow closes do not hold up adds or
        // borrows.
        for (int i=0; i<connsToClose.length; i++)
        {
            cp.closePhysicalConnection(connsToClose[i].getPhysicalConnection());
        }
        logger.finest("all connections closed");
    }

    @Override
    public synchronized int getNumAvailableConnections()
    {
            return m_numAvailableConnections;
    }

    @Override
    public int getNumAvailableLabeledConnections()
    {
            // not supported in the many collections approach
            return 0;
    }

    @Override
    public synchronized UniversalPooledConnection[] getAllAvailableConnections()
    {
        // Sized from the running count, which relies on the count equaling the total across all
        // collections; for example, two keys holding 2 and 3 connections need a count of 5.
        UniversalPooledConnection[] connections = new UniversalPooledConnection[getNumAvailableConnections()];
        int i = 0;
        for (Collection<UniversalPooledConnection> conns : m_availableConnections.values())
        {
            for (UniversalPooledConnection conn : conns)
            {
                connections[i++] = conn;
            }
        }
        logger.log(Level.FINEST,"available conections: {0}", connections.length);
        return connections;
    }
}
