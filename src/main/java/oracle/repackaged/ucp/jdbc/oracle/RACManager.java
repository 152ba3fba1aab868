/*
 * Declares what a pool calls to work with RAC: start and stop, notices when a connection opens or
 * closes, and registering or unregistering a RACCallback and a ConnectionAffinityCallback. It also
 * covers handling failover down and up events over two arrays of pooled connections, and getting
 * or setting the ONS configuration. Connections can be chosen by runtime connection load balancing
 * alone or together with affinity, and each of these two ways has its own success and failure
 * borrow counters.
 */
package oracle.repackaged.ucp.jdbc.oracle;

import oracle.repackaged.ucp.ConnectionAffinityCallback;
import oracle.repackaged.ucp.ConnectionRetrievalInfo;
import oracle.repackaged.ucp.UniversalConnectionPoolException;

public interface RACManager {
    void start() throws UniversalConnectionPoolException;
    
    void stop() throws UniversalConnectionPoolException;
    
    void connectionOpened(FailoverablePooledConnection fpc) throws UniversalConnectionPoolException;
    
    void connectionClosed(FailoverablePooledConnection fpc) throws UniversalConnectionPoolException;

    void registerRACCallback(RACCallback racCallback) throws UniversalConnectionPoolException;
    
    void unregisterRACCallback(RACCallback racCallback) throws UniversalConnectionPoolException;

    /**
     * Down events are split into a marking step and a cleanup step, which take the same two arrays
     * and the same event.
     */
    void markDownConnectionsForDownEvent(FailoverablePooledConnection[] aconns, FailoverablePooledConnection[] bconns, OracleFailoverEvent failoverEvent) throws UniversalConnectionPoolException;

    void cleanupConnectionsForDownEvent(FailoverablePooledConnection[] aconns, FailoverablePooledConnection[] bconns, OracleFailoverEvent failoverEvent) throws UniversalConnectionPoolException;
    
    /**
     * Unlike the down-event steps, this one also gets the pool's initial and maximum size and
     * returns an int.
     */
    int processUpEvent(FailoverablePooledConnection[] aconns, FailoverablePooledConnection[] bconns, int initialPoolSize, int maxPoolSize, OracleFailoverEvent failoverEvent) throws UniversalConnectionPoolException;
    
    void setONSConfiguration(String onsConfiguration) throws UniversalConnectionPoolException;
    
    String getONSConfiguration();

    String getFCFProcessingInfo();
    
    // RCLB
    FailoverablePooledConnection selectConnectionPerRCLB(ConnectionRetrievalInfo cri) throws UniversalConnectionPoolException;
    
    // statistics
    long getSuccessfulRCLBBasedBorrowCount();
    
    long getFailedRCLBBasedBorrowCount();
    
    FailoverablePooledConnection selectConnectionPerRCLBAndAffinity(ConnectionRetrievalInfo cri) throws UniversalConnectionPoolException;
    
    void registerConnectionAffinityCallback(ConnectionAffinityCallback affinityCallback) throws UniversalConnectionPoolException;
    
    void unregisterConnectionAffinityCallback(ConnectionAffinityCallback affinityCallback) throws UniversalConnectionPoolException;

    long getSuccessfulAffinityBasedBorrowCount();
    
    long getFailedAffinityBasedBorrowCount();
    
    boolean isRuntimeLoadBalancingEnabled();

}
