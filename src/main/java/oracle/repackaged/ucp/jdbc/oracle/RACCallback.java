/*
 * The callbacks a pool provides to RAC failover and load-balancing handling: entry points for
 * down, up and load-balancing events, queries on pool sizing, URL, name and validation settings,
 * and ways to open or find connections to a given instance. Implementations report failures as
 * UniversalConnectionPoolException.
 */
package oracle.repackaged.ucp.jdbc.oracle;

import java.util.Collection;

import oracle.repackaged.ucp.ConnectionRetrievalInfo;
import oracle.repackaged.ucp.UniversalConnectionPoolException;

public interface RACCallback {

    void initiateDownEventProcessing(OracleFailoverEvent foe) throws UniversalConnectionPoolException;

    int initiateUpEventProcessing(OracleFailoverEvent foe) throws UniversalConnectionPoolException;

    FailoverablePooledConnection openNewConnection(String url, RACInstance racInstance) throws UniversalConnectionPoolException;

    String getUrl();

    String getPoolName();

    int getMinPoolSize();

    int getMaxPoolSize();

    int getRoomToGrowPool();
    
    int getTotalConnectionsCount();

    boolean getValidateConnectionOnBorrow();

    boolean isValid(FailoverablePooledConnection poc);

    FailoverablePooledConnection getAvailableConnectionToInstance(ConnectionRetrievalInfo cri, RACInstance i) throws UniversalConnectionPoolException;
    
    Collection<FailoverablePooledConnection> getAvailableConnections(ConnectionRetrievalInfo criDefault) throws UniversalConnectionPoolException;

    void lbaEventOccurred(OracleLoadBalancingEvent lbe) throws UniversalConnectionPoolException;

}
