package oracle.repackaged.ucp.common;

import java.util.Collection;
import java.util.logging.Logger;

import oracle.repackaged.ucp.ConnectionRetrievalInfo;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.UniversalPooledConnection;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

/**
 * This class provides a skeletal implementation of the <tt>AvailableConnections</tt> interface.
 */
public abstract class AvailableConnectionsBase implements AvailableConnections 
{
    private static final Logger logger =
            UCPLoggerFactory.createLogger(AvailableConnectionsBase.class.getCanonicalName());

    /**
     * Sized up front for many retrieval-info keys so the map rarely rehashes.
     */
    static final int INITIAL_CAPACITY = 256; // Initial capacity of the available connections map
 
    private UniversalConnectionPoolImpl m_cp; 

    /**
     * Constructor
     * @param cp
     * @throws UniversalConnectionPoolException
     */
    public AvailableConnectionsBase(UniversalConnectionPoolImpl cp) throws UniversalConnectionPoolException
    {
            // The pool is needed to close physical connections and to wake waiting borrowers.
            if (cp == null)
            {
                    UniversalConnectionPoolException ucpe = UCPErrorHandler.newUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_POOL_NULL);
                    logger.throwing(getClass().getName(), "AvailableConnectionsBase", ucpe);
                    throw ucpe;
            }
            m_cp = cp; 
    }

    @Override
    public abstract Collection getAvailableConnections
            (ConnectionRetrievalInfo connectionRetrievalInfo);

    @Override
    public abstract boolean removeAvailableConnection(UniversalPooledConnection conn);

    @Override
    public abstract UniversalPooledConnection removeAvailableConnection
            (ConnectionRetrievalInfo connectionRetrievalInfo);

    @Override
    public abstract UniversalPooledConnection removeAvailableConnection();

    @Override
    public abstract void addAvailableConnection (UniversalPooledConnection conn);

    @Override
    public abstract void closeAllConnections ();

    @Override
    public abstract int getNumAvailableConnections ();

    @Override
    public abstract int getNumAvailableLabeledConnections ();

    @Override
    public void closeAvailableConnection()
    {
        // retrieve it before closing so that it is not given out in between.
        UniversalPooledConnection pooledConnection = removeAvailableConnection();
        // Null means no connection was available; nothing is closed then.
        if (pooledConnection != null)
        {
            // Runs after removal, so no borrower can take the connection while it is being closed.
            m_cp.closePhysicalConnection(pooledConnection.getPhysicalConnection());
            logger.finest("closed available connection" + pooledConnection.toString());
        }
    }

    /**
     * Returns the associated connection pool
     * @return  associated connection pool
     */
    protected UniversalConnectionPoolImpl getConnectionPool ()
    {
        return m_cp;
    }

    @Override
    public abstract UniversalPooledConnection[] getAllAvailableConnections();

    /**
     * Closes the physical connection in parameter
     * @param conn  underlying physical connection
     */
    protected  void closeAvailableConnection (Object conn)
    {
            m_cp.closePhysicalConnection(conn);
    }

    /**
     * Notifies the connection pool that the available connections have been
     * modified so that a thread waiting for an available connection can be "served".
     * @param cri
     */
    protected void notifyAvailable(ConnectionRetrievalInfo cri)
    {
            // Wakes a borrower waiting on this retrieval info after a connection has been added.
            m_cp.m_borrowRequestQueue.notifyAvailable(cri);
    }
}
