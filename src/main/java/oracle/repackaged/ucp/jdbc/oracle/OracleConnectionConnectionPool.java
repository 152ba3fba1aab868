/*
 * Hands out and takes back raw JDBC connections. getConnection borrows a pooled connection that
 * matches the retrieval info and gives the caller only its physical connection. returnConnection
 * and closeConnection pass that same physical object to the parent's return and close paths.
 */
package oracle.repackaged.ucp.jdbc.oracle;

import java.sql.Connection;
import java.util.logging.Logger;

import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.jdbc.JDBCConnectionFactoryAdapter;
import oracle.repackaged.ucp.jdbc.JDBCConnectionRetrievalInfo;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

public class OracleConnectionConnectionPool extends OracleJDBCConnectionPool
{

    // Debug tracing
    private static final Logger logger =
        UCPLoggerFactory.createLogger(OracleConnectionConnectionPool.class.getCanonicalName());

    public OracleConnectionConnectionPool(JDBCConnectionFactoryAdapter connectionFactoryAdapter)
        throws UniversalConnectionPoolException
    {
        super(connectionFactoryAdapter);
    }

    public Connection getConnection(JDBCConnectionRetrievalInfo connectionRetrievalInfo) throws UniversalConnectionPoolException
    {
        // The caller never sees the pooled wrapper, so the object it holds is the key the parent
        // uses later to find that wrapper on return or close.
        Connection conn = (Connection)borrowConnection(connectionRetrievalInfo).getPhysicalConnection();

        logger.finest("connection borrowed succesfully");

        return conn;
    }

    public boolean returnConnection(Connection connection) throws UniversalConnectionPoolException
    {
        // The boolean is whatever the parent reports; the log line below is written whether it is
        // true or false.
        boolean res = returnUsedPhysicalConnection(connection);

        logger.finest("connection returned succesfully");

        return res;
    }

    public boolean closeConnection(Connection connection) throws UniversalConnectionPoolException
    {
        boolean res = closeUsedPhysicalConnection(connection);

        logger.finest("connection closed succesfully");

        return res;
    }
}
