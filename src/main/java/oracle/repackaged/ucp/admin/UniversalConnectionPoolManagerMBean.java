/*
 * JMX-facing contract for managing pools by name. It carries the same lifecycle, creation,
 * destruction, listing and metrics-interval operations as the manager interface, and adds
 * registration and removal of per-pool MBeans and a lifecycle-state query. Creation returns the
 * new pool's MBean, and there is no JMX enable switch and no direct pool getter or setter.
 */
package oracle.repackaged.ucp.admin;

import java.util.logging.Level;

import oracle.repackaged.ucp.UniversalConnectionPoolAdapter;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.UniversalConnectionPoolLifeCycleState;

/**
 * UniversalConnectionPoolManagerMBean interface describes all methods that a UCP Manager MBean must implement
 */
public interface UniversalConnectionPoolManagerMBean
{
    void startConnectionPool(String poolName) throws UniversalConnectionPoolException;
    void stopConnectionPool(String poolName) throws UniversalConnectionPoolException;
    void refreshConnectionPool(String poolName) throws UniversalConnectionPoolException;
    void recycleConnectionPool(String poolName) throws UniversalConnectionPoolException;
    void purgeConnectionPool(String poolName) throws UniversalConnectionPoolException;

    /**
     * Returns the MBean of the created pool, so a JMX client gets a handle it can operate on
     * without a second lookup by name.
     */
    UniversalConnectionPoolMBean createConnectionPool(UniversalConnectionPoolAdapter poolAdapter) throws UniversalConnectionPoolException;
    void destroyConnectionPool(String poolName) throws UniversalConnectionPoolException;
    String[] getConnectionPoolNames() throws UniversalConnectionPoolException;

    void startMetricsCollection(String poolName) throws UniversalConnectionPoolException;
    void stopMetricsCollection(String poolName) throws UniversalConnectionPoolException;
    void setMetricUpdateInterval(int interval) throws UniversalConnectionPoolException;
    int getMetricUpdateInterval();

    /**
     * Registration takes the MBean object itself, while unregistration is keyed by the pool name
     * alone.
     */
    void registerUniversalConnectionPoolMBean(UniversalConnectionPoolMBean universalConnectionPoolMBean) throws UniversalConnectionPoolException;
    void unregisterUniversalConnectionPoolMBean(String universalConnectionPoolName) throws UniversalConnectionPoolException;

    /**
     * Lifecycle state is queried by pool name here, whereas the pool MBean exposes it directly as
     * a read-only attribute.
     */
    UniversalConnectionPoolLifeCycleState getConnectionPoolLifeCycleState(String poolName) throws UniversalConnectionPoolException;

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
