package oracle.repackaged.ucp;

/**
 * Interface to be implemented by different types of datasource connection pool
 * factories.
 * <p>
 * Datasource connection factory implements the ability to create and manage
 * physical connections.
 * </p>
 * 
 */
public interface ConnectionFactoryAdapter 
{
    // Methods used by UniversalConnectionPool
    /**
     * Creates a physical connection object.
     * <p>This method is used by UniversalConnectionPool to create new physical connections.
     * </p>
     * @param info
     *        The ConnectionRetrievalInfo object specifying the information for
     *        creating the connection.
     * @return Object
     *          The physical connection created.
     * @exception UniversalConnectionPoolException
     */
    public Object createConnection(ConnectionRetrievalInfo info)
    throws UniversalConnectionPoolException;
    
    /**
     * Closes a physical connection.
     * <p>
     * This method is used by UniversalConnectionPool to close the physical
     * connection gracefully.
     * </p>
     * 
     * @param connection
     *        The physical connection to close.
     * @exception UniversalConnectionPoolException
     */
    public void closeConnection(Object connection)
    throws UniversalConnectionPoolException;
    
    /**
     * Creates UCP pooled connection object.
     * <p>This method is used by UniversalConnectionPool to create
     * UniversalPooledConnection object corresponding to the physical connection</p>
     *
     * @param physicalConnection
     *        The physical connection object.
     * @param info
     *        The ConnectionRetrievalInfo object specifying the information for
     *        creating the connection.
     * @return UniversalPooledConnection
     *          The UCP pooled connection created.
     * @exception UniversalConnectionPoolException
     */
    public UniversalPooledConnection createPooledConnection(Object physicalConnection, ConnectionRetrievalInfo info)
         throws UniversalConnectionPoolException;

    /**
     * Sets the <code>UniversalConnectionPool</code> which creates the
     * <code>UniversalPooledConnection</code>. This method is called when a
     * connection factory adapter object is added to the
     * <code>UniversalConnectionPool</code> object
     * 
     * @param ucp
     *        The UniversalConnectionPool object to which the <code>ConnectionFactoryAdapter</code>
     *        object is added.
     * @exception UniversalConnectionPoolException
     */
    public void setUniversalConnectionPool(UniversalConnectionPool ucp)
    throws UniversalConnectionPoolException;
 }
