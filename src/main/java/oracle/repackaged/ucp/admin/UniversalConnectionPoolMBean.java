/*
 * Contract for a management bean that exposes one connection pool. It offers lifecycle operations
 * (refresh, recycle, purge, start, stop), read-write pool settings such as sizes, timeouts,
 * harvest counts and reuse limits, and read-only counters, statistics and lifecycle state. It also
 * offers methods that build the JMX model-bean metadata describing those attributes and
 * operations. Most setters declare UniversalConnectionPoolException so an implementation can
 * reject a value; setValidateConnectionOnBorrow is the only setter that declares none.
 */
package oracle.repackaged.ucp.admin;

import javax.management.ObjectName;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.UniversalConnectionPoolLifeCycleState;
import oracle.repackaged.ucp.UniversalConnectionPoolStatistics;

/**
 * UniversalConnectionPoolMBean interface describes all methods that a UCP MBean must implement
 */
public interface UniversalConnectionPoolMBean
{
    //
    // ModelMBean Operations
    //

    void refresh() throws UniversalConnectionPoolException;

    void recycle() throws UniversalConnectionPoolException;

    void purge() throws UniversalConnectionPoolException;

    void start() throws UniversalConnectionPoolException;

    void stop() throws UniversalConnectionPoolException;

    //
    // ModelMBean Attributes
    //

    String getName();

    void setName(String name) throws UniversalConnectionPoolException;

    int getInitialPoolSize();

    void setInitialPoolSize(int initialPoolSize) throws UniversalConnectionPoolException;

    int getMinPoolSize();

    void setMinPoolSize(int minPoolSize) throws UniversalConnectionPoolException;

    int getMaxPoolSize();

    void setMaxPoolSize(int maxPoolSize) throws UniversalConnectionPoolException;

    int getInactiveConnectionTimeout();

    void setInactiveConnectionTimeout(int inactiveConnectionTimeout) throws UniversalConnectionPoolException;

    int getAbandonedConnectionTimeout();

    void setAbandonedConnectionTimeout(int abandonedConnectionTimeout) throws UniversalConnectionPoolException;

    int getConnectionWaitTimeout();

    void setConnectionWaitTimeout(int connectionWaitTimeout) throws UniversalConnectionPoolException;

    int getTimeToLiveConnectionTimeout();

    void setTimeToLiveConnectionTimeout(int timeToLiveConnectionTimeout) throws UniversalConnectionPoolException;

    int getTimeoutCheckInterval();

    void setTimeoutCheckInterval(int timeoutCheckInterval) throws UniversalConnectionPoolException;

    boolean getValidateConnectionOnBorrow();

    void setValidateConnectionOnBorrow(boolean validateConnectionOnBorrow);

    int getConnectionHarvestTriggerCount();

    void setConnectionHarvestTriggerCount(int connectionHarvestTriggerCount) throws UniversalConnectionPoolException;

    int getConnectionHarvestMaxCount();

    void setConnectionHarvestMaxCount(int connectionHarvestMaxCount) throws UniversalConnectionPoolException;

    /**
     * Reuse time is a long while the reuse count and all the timeouts are ints, so only this limit
     * can hold values beyond the int range.
     */
    long getMaxConnectionReuseTime();

    void setMaxConnectionReuseTime(long maxConnectionReuseTime) throws UniversalConnectionPoolException;

    int getMaxConnectionReuseCount();

    void setMaxConnectionReuseCount(int maxConnectionReuseCount) throws UniversalConnectionPoolException;

    //
    // ModelMBean Attributes (read-only)
    //

    int getAvailableConnectionsCount();

    int getBorrowedConnectionsCount();

    /**
     * Statistics come back as one object rather than as separate attributes, so callers read
     * individual figures through that object's own accessors.
     */
    UniversalConnectionPoolStatistics getStatistics();

    UniversalConnectionPoolLifeCycleState getLifeCycleState();

    //
    // ModelMBean Interface
    //
    ModelMBeanAttributeInfo[] getUCPMBeanAttributes() throws UniversalConnectionPoolException;

    /**
     * Returns an array of operation descriptors, the counterpart to the attribute descriptors
     * above; both may throw while the metadata is being built.
     */
    ModelMBeanOperationInfo[] getUCPMBeanOperations() throws UniversalConnectionPoolException;

    /**
     * Builds the complete model-bean info for this pool for the given object name and description
     * text, and declares the pool exception so that construction failures reach the caller.
     */
    ModelMBeanInfo getMBeanInfo(ObjectName mBeanObjectName, String mBeanDescription) throws UniversalConnectionPoolException;

}
