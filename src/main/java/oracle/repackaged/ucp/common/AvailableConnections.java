package oracle.repackaged.ucp.common;

import java.util.Collection;

import oracle.repackaged.ucp.ConnectionRetrievalInfo;
import oracle.repackaged.ucp.UniversalPooledConnection;

/**
 * Interface managing available connections
 */
public interface  AvailableConnections
{

    /**
     * Gets the available connections collection
     * @param connectionRetrievalInfo
     * @return available connections collection
     */
    public Collection getAvailableConnections (ConnectionRetrievalInfo connectionRetrievalInfo);

    /**
     *
     * @param conn
     * @return  true if connection exists
     */
    public boolean removeAvailableConnection (UniversalPooledConnection conn);

    /**
     * Returns and removes an available connection from managing collection.
     * @param connectionRetrievalInfo
     *             Input object to connection factory to indicate which connection
     *             to retrieve.
     * @return the matching available connection
     */
    public UniversalPooledConnection removeAvailableConnection(ConnectionRetrievalInfo connectionRetrievalInfo);

    /**
     * Returns and removes an available connection from managing collection.
     * @return the matching available connection
     */
    public UniversalPooledConnection removeAvailableConnection();

    /**
     * Adds an available connection
     * @param conn
     */
    public void addAvailableConnection (UniversalPooledConnection conn);

    /**
     * Closes all the connections in managing collection.
     */
    public void closeAllConnections ();

    /**
     * Closes an available connection.
     */
    public void closeAvailableConnection();

    /**
     * Gets the number of the available connections in the managing collection
     * @return the number of the available connections
     */
    public int getNumAvailableConnections ();

    /**
     * Gets the number of the available labeled connections in the managing collection
     * @return the number of the available labeled connections
     */
    public int getNumAvailableLabeledConnections ();

    /**
     * Returns all available connections in an array. Does not modify existing collection.
     * @return array of available connection
     */
    public UniversalPooledConnection[] getAllAvailableConnections();
}
