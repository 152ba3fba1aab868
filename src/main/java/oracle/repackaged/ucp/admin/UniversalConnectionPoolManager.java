/*
 * Contract for the pool manager. Pools are addressed by name for lifecycle actions (start, stop,
 * refresh, recycle, purge) and for starting or stopping metrics collection. They are created from
 * an adapter or handed over directly as a pool object, and they can be looked up, listed or
 * destroyed. A single metric update interval, a JMX enable switch and a log level apply to the
 * manager as a whole.
 */
package oracle.repackaged.ucp.admin;

import java.util.logging.Level;

import oracle.repackaged.ucp.UniversalConnectionPool;
import oracle.repackaged.ucp.UniversalConnectionPoolAdapter;
import oracle.repackaged.ucp.UniversalConnectionPoolException;

/**
 * Universal Connection Pool Manager interface describes methods that a UCP Manager must implement
 */
public interface UniversalConnectionPoolManager
{
    void startConnectionPool(String poolName) throws UniversalConnectionPoolException;
    void stopConnectionPool(String poolName) throws UniversalConnectionPoolException;
    void refreshConnectionPool(String poolName) throws UniversalConnectionPoolException;
    void recycleConnectionPool(String poolName) throws UniversalConnectionPoolException;
    void purgeConnectionPool(String poolName) throws UniversalConnectionPoolException;

    /**
     * Returns nothing, unlike the MBean interface's createConnectionPool, which hands back the new
     * pool's MBean.
     */
    void createConnectionPool(UniversalConnectionPoolAdapter poolAdapter) throws UniversalConnectionPoolException;
    void destroyConnectionPool(String poolName) throws UniversalConnectionPoolException;
    void setConnectionPool(UniversalConnectionPool connectionPool) throws UniversalConnectionPoolException;
    UniversalConnectionPool getConnectionPool(String poolName) throws UniversalConnectionPoolException;
    String[] getConnectionPoolNames() throws UniversalConnectionPoolException;

    void startMetricsCollection(String poolName) throws UniversalConnectionPoolException;
    void stopMetricsCollection(String poolName) throws UniversalConnectionPoolException;
    /**
     * Takes no pool name, so the interval is set once for the manager rather than per pool.
     */
    void setMetricUpdateInterval(int interval) throws UniversalConnectionPoolException;
    int getMetricUpdateInterval();

    void setJmxEnabled(boolean enabled) throws UniversalConnectionPoolException;
    boolean isJmxEnabled();

    /**
     * Sets the log level to be used
     * @param level
     */
    void setLogLevel(Level level);
    /**
     * Returns the log level being used
     */
    Level getLogLevel();
}
