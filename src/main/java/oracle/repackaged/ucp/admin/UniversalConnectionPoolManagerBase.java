package oracle.repackaged.ucp.admin;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dms.console.DMSConsole;
import oracle.dms.instrument.NounIntf;
import oracle.dms.instrument.State;
import oracle.dms.instrument.StateIntf;
import oracle.repackaged.ucp.UniversalConnectionPool;
import oracle.repackaged.ucp.UniversalConnectionPoolAdapter;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.UniversalConnectionPoolStatistics;
import oracle.repackaged.ucp.jdbc.oracle.OracleJDBCConnectionPool;
import oracle.repackaged.ucp.jdbc.oracle.OracleJDBCConnectionPoolStatistics;
import oracle.repackaged.ucp.util.TaskManager;
import oracle.repackaged.ucp.util.TimerHandle;
import oracle.repackaged.ucp.util.TimerManager;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.UCPTaskManagerImpl;
import oracle.repackaged.ucp.util.UCPTimerManagerImpl;
import oracle.repackaged.ucp.util.UniqueIdentifier;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

/**
 *
 * The Universal Connection Pool Manager maintains and manages all the
 * connection pools. The connection pools' life cycle are managed by the
 * Universal Connection Pool Manager.
 *
 */

public abstract class UniversalConnectionPoolManagerBase implements
    UniversalConnectionPoolManager {

  // logger
  private static final Logger logger = UCPLoggerFactory
      .createLogger(UniversalConnectionPoolManagerBase.class
          .getCanonicalName());

  // JMX
  private static final boolean DEFAULT_IS_JMX_ENABLED = true;
  /**
   * When enabled, destroyConnectionPool also unregisters the pool's MBean.
   */
  private boolean m_jmxFlag = DEFAULT_IS_JMX_ENABLED;

  // Metric
  private static final boolean DEFAULT_LOCAL_METRIC_CONSOLE = true;
  private boolean m_localMetricConsole = DEFAULT_LOCAL_METRIC_CONSOLE;
  /**
   * The interval is in seconds. It is multiplied by 1000 when the timer is scheduled.
   */
  private static final int DEFAULT_METRIC_UPDATE_INTERVAL = 60; // in seconds
  private int m_metricInterval = DEFAULT_METRIC_UPDATE_INTERVAL;
  private static final String UCP_METRIC_NAME = "/UCP_METRIC";
  /**
   * Prefix for the generated unique pool IDs that key m_connPool.
   */
  private static final String MGR_PREFIX = "UniversalConnectionPoolManager-";
  private DMSConsole m_metricConsole = null;
  private TimerHandle m_updateMetricTimer = null;
  private boolean m_metricsPostingThread = false;
  /**
   * A {@code Map} is used to store the <code>UniversalConnectionPools</code>.
   */
  protected final Map<String, UniversalConnectionPool> m_connPool = Collections
      .synchronizedMap(new HashMap<String, UniversalConnectionPool>());

  /**
   * A {@code Map} is used to map the pool name to {@code UniqueIdentifier}.
   */
  protected final Map<String, String> m_mappedPoolNames = new HashMap<String, String>();

  /**
   * Only the mapping in m_ucpMetrics ties a constant to a sensor name, so the order of the
   * constants carries no meaning.
   */
  public enum UCPMetric {
    TOTALCONNECTIONSCOUNT, AVAILABLECONNECTIONSCOUNT, BORROWEDCONNECTIONSCOUNT, AVERAGEBORROWEDCONNECTIONSCOUNT, PEAKCONNECTIONSCOUNT, REMAININGPOOLCAPACITYCOUNT, LABELEDCONNECTIONSCOUNT, CONNECTIONSCREATEDCOUNT, CONNECTIONSCLOSEDCOUNT, AVERAGECONNECTIONWAITTIME, PEAKCONNECTIONWAITTIME, ABANDONEDCONNECTIONSCOUNT, PENDINGREQUESTSCOUNT, CUMULATIVECONNECTIONWAITTIME, CUMULATIVECONNECTIONBORROWEDCOUNT, 
    CUMULATIVECONNECTIONUSETIME, CUMULATIVECONNECTIONRETURNEDCOUNT, CUMULATIVESUCCESSFULCONNECTIONWAITTIME, 
    CUMULATIVESUCCESSFULCONNECTIONWAITCOUNT, CUMULATIVEFAILEDCONNECTIONWAITTIME, CUMULATIVEFAILEDCONNECTIONWAITCOUNT, 
    SUCCESSFULAFFINITYBASEDBORROWCOUNT, FAILEDAFFINITYBASEDBORROWCOUNT, SUCCESSFULRCLBBASEDBORROWCOUNT, 
    FAILEDRCLBBASEDBORROWCOUNT, FCFDOWNEVENTPROCESSINGINFO
  };

  /**
   * Maps each UCPMetric to the sensor name used when it was created. This lets getStateMetric find
   * a sensor from the enum alone.
   */
  private static final Map<UCPMetric, String> m_ucpMetrics = Collections
      .synchronizedMap(new HashMap<UCPMetric, String>());

  /**
   * Parent nouns supplied from outside, keyed by pool name. Used only when m_localMetricConsole is
   * false.
   */
  private final Hashtable<String, NounIntf> m_parentNouns = new Hashtable<String, NounIntf>();

  /**
   * Unique IDs of pools whose sensors are posted by the timer. When this list becomes empty, the
   * timer and the local console are released. The timer thread reads it while other threads
   * start or stop metrics, so it is a copy-on-write list.
   */
  private final List<String> m_metricPools = new CopyOnWriteArrayList<String>();

  static final String TOTAL_CONN_NAME = "TotalConnectionsCount";
  static final String TOTAL_CONN_UNITS = "ConnectionsCount";
  static final String TOTAL_CONN_DESC = "Total number of connections in the pool";
  static final String AVAILABLE_CONN_NAME = "AvailableConnectionsCount";
  static final String AVAILABLE_CONN_UNITS = "ConnectionsCount";
  static final String AVAILABLE_CONN_DESC = "Total number of available connections in the pool";
  static final String BORROWED_CONN_NAME = "BorrowedConnectionsCount";
  static final String BORROWED_CONN_UNITS = "ConnectionsCount";
  static final String BORROWED_CONN_DESC = "Total number of borrowed connections in the pool";
  static final String AVERAGE_BORROWED_CONN_NAME = "AverageBorrowedConnectionsCount";
  static final String AVERAGE_BORROWED_CONN_UNITS = "ConnectionsCount";
  static final String AVERAGE_BORROWED_CONN_DESC = "Average count for borrowed connections in the pool";
  static final String PEAK_CONN_NAME = "PeakConnectionsCount";
  static final String PEAK_CONN_UNITS = "ConnectionsCount";
  static final String PEAK_CONN_DESC = "Peak connections count in the pool";
  static final String REMAINING_CONN_NAME = "RemainingPoolCapacityCount";
  static final String REMAINING_CONN_UNITS = "ConnectionsCount";
  static final String REMAINING_CONN_DESC = "Remaining pool capacity count for the pool";
  static final String LABELED_CONN_NAME = "LabeledConnectionsCount";
  static final String LABELED_CONN_UNITS = "ConnectionsCount";
  static final String LABELED_CONN_DESC = "Total number of labeled connections in the pool";
  static final String CREATED_CONN_NAME = "ConnectionsCreatedCount";
  static final String CREATED_CONN_UNITS = "ConnectionsCount";
  static final String CREATED_CONN_DESC = "Total number of connections created in the pool";
  static final String CLOSED_CONN_NAME = "ConnectionsClosedCount";
  static final String CLOSED_CONN_UNITS = "ConnectionsCount";
  static final String CLOSED_CONN_DESC = "Total number of closed connections in the pool";
  static final String AVG_CONN_WAIT_NAME = "AverageConnectionWaitTime";
  static final String AVG_CONN_WAIT_UNITS = "Seconds";
  static final String AVG_CONN_WAIT_DESC = "Average connection wait time in the pool";
  static final String PEAK_CONN_WAIT_NAME = "PeakConnectionWaitTime";
  static final String PEAK_CONN_WAIT_UNITS = "Seconds";
  static final String PEAK_CONN_WAIT_DESC = "Peak Connection wait time in the pool";
  static final String ABANDONED_CONN_NAME = "AbandonedConnectionsCount";
  static final String ABANDONED_CONN_UNITS = "ConnectionsCount";
  static final String ABANDONED_CONN_DESC = "Total number of abandoned connections in the pool";
  static final String PENDING_REQUEST_NAME = "PendingRequestsCount";
  static final String PENDING_REQUEST_UNITS = "ConnectionsCount";
  static final String PENDING_REQUEST_DESC = "Total number of pending requests count in the pool";
  
  static final String CUMULATIVE_CONN_WAIT_NAME = "CumulativeConnectionWaitTime";
  static final String CUMULATIVE_CONN_WAIT_UNITS = "Seconds";
  static final String CUMULATIVE_CONN_WAIT_DESC = "Cumulative connection wait time for the pool";
  static final String CUMULATIVE_CONN_BORROWED_NAME = "CumulativeConnectionBorrowedCount";
  static final String CUMULATIVE_CONN_BORROWED_UNITS = "ConnectionsCount";
  static final String CUMULATIVE_CONN_BORROWED_DESC = "Cumulative connection borrowed count for the pool";
  static final String CUMULATIVE_CONN_USE_NAME = "CumulativeConnectionUseTime";
  static final String CUMULATIVE_CONN_USE_UNITS = "Seconds";
  static final String CUMULATIVE_CONN_USE_DESC = "Cumulative connection use time for the pool";
  static final String CUMULATIVE_CONN_RETURNED_NAME = "CumulativeConnectionReturnedCount";
  static final String CUMULATIVE_CONN_RETURNED_UNITS = "ConnectionsCount";
  static final String CUMULATIVE_CONN_RETURNED_DESC = "Cumulative connection returned count in the pool";
  static final String CUMULATIVE_SUCCESS_CONN_WAIT_NAME = "CumulativeSuccessfulConnectionWaitTime";
  static final String CUMULATIVE_SUCCESS_CONN_WAIT_UNITS = "Seconds";
  static final String CUMULATIVE_SUCCESS_CONN_WAIT_DESC = "Cumulative successful connection wait time for the pool";
  static final String CUMULATIVE_SUCCESS_CONN_WAIT_COUNT_NAME = "CumulativeSuccessfulConnectionWaitCount";
  static final String CUMULATIVE_SUCCESS_CONN_WAIT_COUNT_UNITS = "ConnectionsCount";
  static final String CUMULATIVE_SUCCESS_CONN_WAIT_COUNT_DESC = "Cumulative successful connection wait count for the pool";
  static final String CUMULATIVE_FAILED_CONN_WAIT_NAME = "CumulativeFailedConnectionWaitTime";
  static final String CUMULATIVE_FAILED_CONN_WAIT_UNITS = "Seconds";
  static final String CUMULATIVE_FAILED_CONN_WAIT_DESC = "Cumulative failed connection wait time for the pool";
  static final String CUMULATIVE_FAILED_CONN_WAIT_COUNT_NAME = "CumulativeFailedConnectionWaitCount";
  static final String CUMULATIVE_FAILED_CONN_WAIT_COUNT_UNITS = "ConnectionsCount";
  static final String CUMULATIVE_FAILED_CONN_WAIT_COUNT_DESC = "Cumulative failed connection wait count for the pool";
  
  static final String SUCCESSFUL_AFFINITYBASED_BORROW_COUNT_NAME = "SuccessfulAffinityBasedBorrowCount";
  static final String SUCCESSFUL_AFFINITYBASED_BORROW_COUNT_UNITS = "ConnectionsCount";
  static final String SUCCESSFUL_AFFINITYBASED_BORROW_COUNT_DESC = "Number of borrow requests succeeded with matching affinity contexts.";
  static final String FAILED_AFFINITYBASED_BORROW_COUNT_NAME = "FailedAffinityBasedBorrowCount";
  static final String FAILED_AFFINITYBASED_BORROW_COUNT_UNITS = "ConnectionsCount";
  static final String FAILED_AFFINITYBASED_BORROW_COUNT_DESC = "Number of borrow requests that returned connections not matching the affinity contexts.";
  static final String SUCCESSFUL_RCLBBASED_BORROW_COUNT_NAME = "SuccessfulRCLBBasedBorrowCount";
  static final String SUCCESSFUL_RCLBBASED_BORROW_COUNT_UNITS = "ConnectionsCount";
  static final String SUCCESSFUL_RCLBBASED_BORROW_COUNT_DESC = "Number of borrow requests succeeded using Runtime Connection Load-Balancing (RCLB) algorithms.";
  static final String FAILED_RCLBBASED_BORROW_COUNT_NAME = "FailedRCLBBasedBorrowCount";
  static final String FAILED_RCLBBASED_BORROW_COUNT_UNITS = "ConnectionsCount";
  static final String FAILED_RCLBBASED_BORROW_COUNT_DESC = "Number of borrow requests failed using Runtime Connection Load-Balancing (RCLB) algorithms.";

  private static TimerManager m_timerManager = new UCPTimerManagerImpl();
  private static TaskManager m_taskManager = new UCPTaskManagerImpl();

  static {
    m_ucpMetrics.put(UCPMetric.TOTALCONNECTIONSCOUNT, TOTAL_CONN_NAME);
    m_ucpMetrics.put(UCPMetric.AVAILABLECONNECTIONSCOUNT, AVAILABLE_CONN_NAME);
    m_ucpMetrics.put(UCPMetric.BORROWEDCONNECTIONSCOUNT, BORROWED_CONN_NAME);
    m_ucpMetrics.put(UCPMetric.AVERAGEBORROWEDCONNECTIONSCOUNT,
        AVERAGE_BORROWED_CONN_NAME);
    m_ucpMetrics.put(UCPMetric.PEAKCONNECTIONSCOUNT, PEAK_CONN_NAME);
    m_ucpMetrics.put(UCPMetric.REMAININGPOOLCAPACITYCOUNT, REMAINING_CONN_NAME);
    m_ucpMetrics.put(UCPMetric.LABELEDCONNECTIONSCOUNT, LABELED_CONN_NAME);
    m_ucpMetrics.put(UCPMetric.CONNECTIONSCREATEDCOUNT, CREATED_CONN_NAME);
    m_ucpMetrics.put(UCPMetric.CONNECTIONSCLOSEDCOUNT, CLOSED_CONN_NAME);
    m_ucpMetrics.put(UCPMetric.AVERAGECONNECTIONWAITTIME, AVG_CONN_WAIT_NAME);
    m_ucpMetrics.put(UCPMetric.PEAKCONNECTIONWAITTIME, PEAK_CONN_WAIT_NAME);
    m_ucpMetrics.put(UCPMetric.ABANDONEDCONNECTIONSCOUNT, ABANDONED_CONN_NAME);
    m_ucpMetrics.put(UCPMetric.PENDINGREQUESTSCOUNT, PENDING_REQUEST_NAME);
    m_ucpMetrics.put(UCPMetric.CUMULATIVECONNECTIONWAITTIME,
        CUMULATIVE_CONN_WAIT_NAME);
    m_ucpMetrics.put(UCPMetric.CUMULATIVECONNECTIONBORROWEDCOUNT,
        CUMULATIVE_CONN_BORROWED_NAME);
    m_ucpMetrics.put(UCPMetric.CUMULATIVECONNECTIONUSETIME,
        CUMULATIVE_CONN_USE_NAME);
    m_ucpMetrics.put(UCPMetric.CUMULATIVECONNECTIONRETURNEDCOUNT,
        CUMULATIVE_CONN_RETURNED_NAME);
    m_ucpMetrics.put(UCPMetric.CUMULATIVESUCCESSFULCONNECTIONWAITTIME,
        CUMULATIVE_SUCCESS_CONN_WAIT_NAME);
    m_ucpMetrics.put(UCPMetric.CUMULATIVESUCCESSFULCONNECTIONWAITCOUNT,
        CUMULATIVE_SUCCESS_CONN_WAIT_COUNT_NAME);
    m_ucpMetrics.put(UCPMetric.CUMULATIVEFAILEDCONNECTIONWAITTIME,
        CUMULATIVE_FAILED_CONN_WAIT_NAME);
    m_ucpMetrics.put(UCPMetric.CUMULATIVEFAILEDCONNECTIONWAITCOUNT,
        CUMULATIVE_FAILED_CONN_WAIT_COUNT_NAME);
    m_ucpMetrics.put(UCPMetric.SUCCESSFULAFFINITYBASEDBORROWCOUNT,
        SUCCESSFUL_AFFINITYBASED_BORROW_COUNT_NAME);
    m_ucpMetrics.put(UCPMetric.FAILEDAFFINITYBASEDBORROWCOUNT,
        FAILED_AFFINITYBASED_BORROW_COUNT_NAME);
    m_ucpMetrics.put(UCPMetric.SUCCESSFULRCLBBASEDBORROWCOUNT,
        SUCCESSFUL_RCLBBASED_BORROW_COUNT_NAME);
    m_ucpMetrics.put(UCPMetric.FAILEDRCLBBASEDBORROWCOUNT,
        FAILED_RCLBBASED_BORROW_COUNT_NAME);
  }
  
  /**
   * Starts the connection pool registered under the given name.
   */
  public void startConnectionPool(String poolName)
      throws UniversalConnectionPoolException {
    logger.log(Level.FINEST, "poolName: {0}", poolName);
    // the Pool existence is verified by getManagerPoolID
    String uniquePoolID = getManagerPoolID(poolName);
    // getManagerPoolID already throws for an unknown name. The null branch covers an ID whose pool
    // entry is missing from m_connPool.
    UniversalConnectionPool pool = (uniquePoolID != null) ? m_connPool
        .get(uniquePoolID) : null;
    if (pool != null) {
      pool.start();
    } else {
      UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_ADMIN_MGR_POOL_DOESNOT_EXIST);
    }
  }

  /**
   * Stops the connection pool registered under the given name. When a Pool is
   * stopped, check if the UniquePoolID associated with the pool is initialized
   * for MetricReporting, if yes, stop the metrics collection as well.
   */
  public void stopConnectionPool(String poolName)
      throws UniversalConnectionPoolException {
    logger.log(Level.FINEST, "poolName: {0}", poolName);
    // the Pool existence is verified by getManagerPoolID
    String uniquePoolID = getManagerPoolID(poolName);
    UniversalConnectionPool pool = (uniquePoolID != null) ? m_connPool
        .get(uniquePoolID) : null;
    if (pool != null) {
      pool.stop();
      // Stopping a pool also tears down its metric sensors. When it is the last metric pool, this
      // also cancels the shared timer.
      if (m_metricPools.contains(uniquePoolID)) {
        // Remove the Pool from the Metric collection
        stopMetricsCollection(poolName);
      }

    } else {
      UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_ADMIN_MGR_POOL_DOESNOT_EXIST);
    }
  }

  /**
   * Refreshes the connection pool registered under the given name.
   */
  public void refreshConnectionPool(String poolName)
      throws UniversalConnectionPoolException {
    logger.log(Level.FINEST, "poolName: {0}", poolName);
    // the Pool existence is verified by getManagerPoolID
    String uniquePoolID = getManagerPoolID(poolName);
    UniversalConnectionPool pool = (uniquePoolID != null) ? m_connPool
        .get(uniquePoolID) : null;
    if (pool != null) {
      pool.refresh();

    } else {
      UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_ADMIN_MGR_POOL_DOESNOT_EXIST);
    }
  }

  /**
   * Recycles the connection pool registered under the given name.
   */
  public void recycleConnectionPool(String poolName)
      throws UniversalConnectionPoolException {
    logger.log(Level.FINEST, "poolName: {0}", poolName);
    // the Pool existence is verified by getManagerPoolID
    String uniquePoolID = getManagerPoolID(poolName);
    UniversalConnectionPool pool = (uniquePoolID != null) ? m_connPool
        .get(uniquePoolID) : null;
    if (pool != null) {
      pool.recycle();
    } else {
      UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_ADMIN_MGR_POOL_DOESNOT_EXIST);
    }
  }

  /**
   * Purges the connection pool registered under the given name.
   */
  public void purgeConnectionPool(String poolName)
      throws UniversalConnectionPoolException {
    logger.log(Level.FINEST, "poolName: {0}", poolName);
    // the Pool existence is verified by getManagerPoolID
    String uniquePoolID = getManagerPoolID(poolName);
    UniversalConnectionPool pool = (uniquePoolID != null) ? m_connPool
        .get(uniquePoolID) : null;
    if (pool != null) {
      pool.purge();

    } else {
      UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_ADMIN_MGR_POOL_DOESNOT_EXIST);
    }
  }

  /**
   * This method is to destroy a Universal Connection Pool.
   * 
   * @param poolName
   *            The name of the connection pool to be <em>destroyed</em>
   * @exception UniversalConnectionPoolException
   *                if the pool name provided is <code>null</code> or if the
   *                connection pool does not exist ( manager level).
   * 
   */
  public void destroyConnectionPool(String poolName)
      throws UniversalConnectionPoolException {

    // A null name is rejected before any stop, unregister or removal takes place.
    if (poolName == null) {
      throw UCPErrorHandler
          .newUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_POOL_NULL);
    } else {
      logger.log(Level.FINEST, "poolName: {0}", poolName);

      // A failure to stop is only logged, so MBean unregistration and removal from the maps still
      // happen for a pool that is already stopped.
      try {
        stopConnectionPool(poolName);
      } catch (UniversalConnectionPoolException ucpe) {
        logger.log(Level.FINEST, "called stopConnectionPool: ", ucpe);
      }

      // unregister mbean
      if (isJmxEnabled()) {
        try {
          UniversalConnectionPoolManagerMBean umb = UniversalConnectionPoolManagerMBeanImpl
              .getUniversalConnectionPoolManagerMBean();
          umb.unregisterUniversalConnectionPoolMBean(poolName);
        } catch (UniversalConnectionPoolException ucpe) {
          logger.log(Level.FINEST, "called unregisterUniversalConnectionPoolMBean",
              ucpe);
        }
      }
      // The unique ID must be looked up before the name mapping is removed on the next lines.
      // Reversing the order would make the lookup throw 351 and leave the pool in m_connPool.
      m_connPool.remove(getManagerPoolID(poolName));
      synchronized (m_mappedPoolNames) {
        m_mappedPoolNames.remove(poolName);
      }
    }
  }

  /**
   * Adds a <code>UniversalConnectionPool</code> to the UCP Manager.
   * 
   * @param ucpAdapter
   *            adapter creating the <code>UniversalConnectionPool</code> to
   *            be registered
   * @exception UniversalConnectionPoolException
   *                if the adapter is <code>null</code> or if the pool cannot
   *                be created or registered.
   */
  public void createConnectionPool(UniversalConnectionPoolAdapter ucpAdapter)
      throws UniversalConnectionPoolException {
    logger.log(Level.FINEST, "parameter ucpAdapter: {0}", ucpAdapter);
    // verify the parameters
    if (ucpAdapter == null) {
      UCPErrorHandler
          .throwUniversalConnectionPoolException(UCPErrorHandler.UCP_ADMIN_MGR_INVALID_ADAPTER);
    }
    try {
      final UniversalConnectionPool pool = ucpAdapter
          .createUniversalConnectionPool();
      // The assert is only checked when assertions are enabled. Otherwise a null pool reaches
      // setConnectionPool, which throws 54, and that is rewrapped below as 385.
      assert pool != null;
      setConnectionPool(pool);
    } catch (Exception exc) {
      UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_ADMIN_MGR_POOL_CREATION, exc);
    }
  }

  /**
   * This method is to set a Connection Pool with this Manager. The Manager
   * will be responsible for all the life cycle management, of the Connection
   * Pool.
   * 
   * @param connectionPool
   *            The connection pool to be registered.
   * @exception UniversalConnectionPoolException
   *                if the <code>UniversalConnectionPool</code> with the same
   *                name as that being registered already exists.
   */
  synchronized public void setConnectionPool(
      UniversalConnectionPool connectionPool)
      throws UniversalConnectionPoolException {
    logger.log(Level.FINEST, "connectionPool: {0}", connectionPool);

    if (connectionPool != null) {
      final String poolName = connectionPool.getName();
      String uniquePoolID;
      // The duplicate check and the insert happen under one lock, so two pools with the same name
      // can never both be registered.
      synchronized (m_mappedPoolNames) {
        if (m_mappedPoolNames.containsKey(poolName)) {
          UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_ADMIN_MGR_POOL_ALREADY_EXISTS);
        }
        // the pool name is not registered yet,
        // assign it a system generated unique identifier
        uniquePoolID = new UniqueIdentifier(MGR_PREFIX).toString();

        m_mappedPoolNames.put(poolName, uniquePoolID);
      }
      // This insert happens after the name lock is released. For a short moment a lookup can find
      // the ID but no pool, and it then throws 351.
      m_connPool.put(uniquePoolID, connectionPool);
    } else {
      UCPErrorHandler
          .throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_POOL_NULL);
    }

  }

  /**
   * This method is used to obtain a Universal Connection Pool registered with
   * this Manager.
   * 
   * @param poolName
   *            The <code>UniversalConnectionPool</code> name of the pool to be
   *            obtained.
   * @return <code>UniversalConnectionPool</code> if pool is created by the
   *         specified manager and has the <code>poolName</code> specified
   */
  public UniversalConnectionPool getConnectionPool(String poolName)
      throws UniversalConnectionPoolException {
    String uniquePoolID = getManagerPoolID(poolName);
    UniversalConnectionPool pool = (uniquePoolID != null) ? m_connPool
        .get(uniquePoolID) : null;

    if (null == pool) {
      UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_ADMIN_MGR_POOL_DOESNOT_EXIST);
    }
    logger.log(Level.FINEST, "getConnectionPool(): {0} returns {1}", new Object[]{poolName, pool});
    return pool;
  }

  /**
   * This method returns an array of Strings, containing the poolnames of all
   * the pools registered with this manager.
   * 
   * @return an array of Strings, containing the poolnames of all the pools
   *         registered with this manager.
   */
  public String[] getConnectionPoolNames()
      throws UniversalConnectionPoolException {
    String[] sArray;
    synchronized (m_mappedPoolNames) {
      // The names are copied under the lock, so the returned array is a snapshot that later
      // registrations do not change.
      sArray = m_mappedPoolNames.keySet().toArray(
          new String[m_mappedPoolNames.size()]);
    }
    logger.log(Level.FINEST, "returns {0}", sArray);
    return sArray;
  }

  /**
   * Moves the System generated Manager wide unique ID of a connectionPool to
   * a new pool name. Throws {@code UniversalConnectionPoolException} if the
   * connectionPool specified does not exist at the Manager level.
   * 
   * @param poolName
   *            current connectionPool name whose Manager wide unique poolID
   *            is to be moved.
   * 
   * @param newPoolName
   *            new connectionPool name the unique poolID is mapped to.
   * 
   * @throws UniversalConnectionPoolException
   *             If parameter is wrong or if poolName does not exist in the
   *             {@code m_mappedPoolNames}
   */
  protected void setManagerPoolID(String poolName, String newPoolName)
      throws UniversalConnectionPoolException {
    String uniquePoolID;
    synchronized (m_mappedPoolNames) {
      // A null name is treated like an unknown name and gives 351.
      uniquePoolID = (poolName != null) ? m_mappedPoolNames.get(poolName)
          : null;
      if (null == uniquePoolID) {
        UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_ADMIN_MGR_POOL_DOESNOT_EXIST);
      }
      m_mappedPoolNames.remove(poolName);

      // If newPoolName is already mapped, its previous ID is overwritten by this one.
      m_mappedPoolNames.put(newPoolName, uniquePoolID);
    }
    logger.log(Level.FINEST, "{0} returns {1}", new Object[]{newPoolName, uniquePoolID});
  }

  /**
   * Get the System generated Manager wide unique ID from the
   * {@code m_mappedPoolNames} for the connectionPool. Throws
   * {@code UniversalConnectionPoolException} if the connectionPool specified
   * does not exist at the Manager level.
   * 
   * @param poolName
   *            connectionPool name whose Manager wide unique poolID is to be
   *            obtained.
   * @return The uniqueID for the connectionPool stored in
   *         {@code m_mappedPoolNames}
   * @throws UniversalConnectionPoolException
   *             If parameter is wrong or if poolName does not exist in the
   *             {@code m_mappedPoolNames}
   */
  protected String getManagerPoolID(String poolName)
      throws UniversalConnectionPoolException {
    String uniquePoolID;
    synchronized (m_mappedPoolNames) {
      // A null name and an unregistered name both end in error 351, never a null return.
      uniquePoolID = (poolName != null) ? m_mappedPoolNames.get(poolName)
          : null;
    }
    if (null == uniquePoolID) {
      UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_ADMIN_MGR_POOL_DOESNOT_EXIST);
    }
    logger.log(Level.FINEST, "{0} returns {1}", new Object[]{poolName, uniquePoolID});

    return uniquePoolID;

  }

  /**
   * Get the {@code Metricpools}. Currently, it is used in
   * {@code updateMetricSensors()}.
   * 
   * @return {@code String[]} of the unique pool IDs collecting metrics
   */
  private String[] getMetricPoolNames()
      throws UniversalConnectionPoolException {
    // Returns a copy of the list, so callers can iterate without seeing concurrent additions or
    // removals.
    String[] sArray = m_metricPools.toArray(new String[0]);
    logger.log(Level.FINEST, "returns {0}", sArray);
    return sArray;
  }

  /**
   * Starts the metrics collection for the specified connection pool
   * 
   * @param poolName
   *            String specifying the poolName of the connection pool
   */
  synchronized public void startMetricsCollection(String poolName)
      throws UniversalConnectionPoolException {
    if (poolName == null) {
      throw UCPErrorHandler
          .newUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_POOL_NULL);
    } else {
      logger.log(Level.FINEST, "poolName: {0}", poolName);
      if (isMetricConsoleAvailable()) {
        try {
          // the Pool existence is verified by getManagerPoolID
          UniversalConnectionPool pool = getConnectionPool(poolName);

          createMetricSensors(pool);

          // The posting timer is shared by all pools. Later pools only add sensors and are picked
          // up by the running task.
          if (m_metricsPostingThread == false)
            initUpdateMetricTimer();
        } catch (UniversalConnectionPoolException ce) {
          logger.log(Level.FINEST, "Exception occurred while creating Metric Sensors",
              ce);
        }
      }
    }
  }

  /**
   * Creates the default set of metric sensors for the specified connection pool
   * 
   * @param pool
   *            <code>UniversalConnectionPool</code> specifies the corresponding
   *            pool object
   * @throws UniversalConnectionPoolException
   */
  private void createMetricSensors(UniversalConnectionPool pool)
      throws UniversalConnectionPoolException {

    if (null == pool) {
      UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_ADMIN_MGR_POOL_DOESNOT_EXIST);
    }

    logger.log(Level.FINEST, "about to create metric sensors for pool: {0}", pool);

    NounIntf metricParentNoun = null;

    // find the registered appropriate uniquePoolID for this pool
    String poolName = pool.getName();
    String uniquePoolID = getManagerPoolID(poolName);

    // get the parent noun for this connection pool
    if (!m_localMetricConsole) {
      // With a console supplied from outside, the parent noun must have been registered earlier
      // through setMetricParentNoun under this pool name. With the local console a noun is created
      // at UCP_METRIC_NAME/poolName.
      metricParentNoun = (poolName != null) ? m_parentNouns.get(poolName)
          : null;
    } else {
      metricParentNoun = m_metricConsole.getNounFactory().create(
          UCP_METRIC_NAME + "/" + poolName);
    }

    // remember this connection pool for subsequent updates (if required)
    if (!m_metricPools.contains(uniquePoolID)) {
      m_metricPools.add(uniquePoolID);
    }

    // Statistics are read once, so every initial sensor value comes from the same statistics
    // object.
    UniversalConnectionPoolStatistics stats = pool.getStatistics();

    // Create the total connections counter
    StateIntf totalConnectionsCount = m_metricConsole.getStateFactory().create(
        metricParentNoun, TOTAL_CONN_NAME, (byte) 3,
        TOTAL_CONN_UNITS, TOTAL_CONN_DESC);
    // The deriveMetric arguments are passed to DMS as they stand. Some sensors use a different
    // argument and some call none, so keep each one paired with its sensor.
    totalConnectionsCount.deriveMetric(511);
    totalConnectionsCount.update(stats.getTotalConnectionsCount());

    // Create the available connections counter
    StateIntf availableConnectionsCount = m_metricConsole.getStateFactory()
        .create(metricParentNoun, AVAILABLE_CONN_NAME,
            (byte) 3, AVAILABLE_CONN_UNITS,
            AVAILABLE_CONN_DESC);
    availableConnectionsCount.deriveMetric(511);
    availableConnectionsCount.update(stats.getAvailableConnectionsCount());

    // Create the borrowed connections counter
    StateIntf borrowedConnectionsCount = m_metricConsole.getStateFactory()
        .create(metricParentNoun, BORROWED_CONN_NAME,
            (byte) 3, BORROWED_CONN_UNITS, BORROWED_CONN_DESC);
    borrowedConnectionsCount.deriveMetric(8);
    borrowedConnectionsCount.update(stats.getBorrowedConnectionsCount());

    // Create the average borrowed connections counter
    StateIntf averageBorrowedConnectionsCount = m_metricConsole.getStateFactory()
        .create(metricParentNoun, AVERAGE_BORROWED_CONN_NAME,
            (byte) 3, AVERAGE_BORROWED_CONN_UNITS, 
                AVERAGE_BORROWED_CONN_DESC);
    averageBorrowedConnectionsCount.update(stats.getAverageBorrowedConnectionsCount());
    
    // Create the Peak connections counter
    StateIntf peakConnectionsCount = m_metricConsole.getStateFactory().create(
        metricParentNoun, PEAK_CONN_NAME, (byte) 3,
        PEAK_CONN_UNITS, PEAK_CONN_DESC);
    peakConnectionsCount.update(stats.getPeakConnectionsCount());

    // Create the RemainingPoolCapacity connections counter
    StateIntf remainingPoolCapacityCount = m_metricConsole.getStateFactory()
        .create(metricParentNoun, REMAINING_CONN_NAME,
            (byte) 3, REMAINING_CONN_UNITS,
            REMAINING_CONN_DESC);
    remainingPoolCapacityCount.deriveMetric(511);
    remainingPoolCapacityCount.update(stats.getRemainingPoolCapacityCount());

    // Create the labeled connections counter
    StateIntf labeledConnectionsCount = m_metricConsole.getStateFactory()
        .create(metricParentNoun, LABELED_CONN_NAME,
            (byte) 3, LABELED_CONN_UNITS, LABELED_CONN_DESC);
    labeledConnectionsCount.deriveMetric(511);
    labeledConnectionsCount.update(stats.getLabeledConnectionsCount());

    // Create the counter for number of connections created
    StateIntf connectionsCreatedCount = m_metricConsole.getStateFactory()
        .create(metricParentNoun, CREATED_CONN_NAME,
            (byte) 3, CREATED_CONN_UNITS, CREATED_CONN_DESC);
    connectionsCreatedCount.deriveMetric(511);
    connectionsCreatedCount.update(stats.getConnectionsCreatedCount());

    // Create the counter for number of connections closed
    StateIntf connectionsClosedCount = m_metricConsole.getStateFactory()
        .create(metricParentNoun, CLOSED_CONN_NAME,
            (byte) 3, CLOSED_CONN_UNITS, CLOSED_CONN_DESC);
    connectionsClosedCount.deriveMetric(511);
    connectionsClosedCount.update(stats.getConnectionsClosedCount());

    // Create the average Connection Wait time in seconds
    StateIntf averageConnectionWaitTime = m_metricConsole.getStateFactory()
        .create(metricParentNoun, AVG_CONN_WAIT_NAME,
            (byte) 2, AVG_CONN_WAIT_UNITS,
            AVG_CONN_WAIT_DESC);
    averageConnectionWaitTime.update(stats.getAverageConnectionWaitTime());

    // Create the Peak Connection Wait time in seconds
    StateIntf peakConnectionWaitTime = m_metricConsole.getStateFactory()
        .create(metricParentNoun, PEAK_CONN_WAIT_NAME,
            (byte) 2, PEAK_CONN_WAIT_UNITS,
            PEAK_CONN_WAIT_DESC);
    peakConnectionWaitTime.update(stats.getPeakConnectionWaitTime());

    // Create the counter for number of abandoned connections in the pool
    StateIntf abandonedConnectionsCount = m_metricConsole.getStateFactory()
        .create(metricParentNoun, ABANDONED_CONN_NAME,
            (byte) 3, ABANDONED_CONN_UNITS,
            ABANDONED_CONN_DESC);
    abandonedConnectionsCount.deriveMetric(511);
    abandonedConnectionsCount.update(stats.getAbandonedConnectionsCount());

    // Create the counter for number of pending request for connections in
    // the pool
    StateIntf pendingRequestsCount = m_metricConsole.getStateFactory().create(
        metricParentNoun, PENDING_REQUEST_NAME, (byte) 3,
        PENDING_REQUEST_UNITS, PENDING_REQUEST_DESC);
    pendingRequestsCount.deriveMetric(511);
    pendingRequestsCount.update(stats.getPendingRequestsCount());
    
    // Create the cumulative Connection Wait time in seconds
    StateIntf cumulativeConnectionWaitTime = m_metricConsole.getStateFactory()
        .create(metricParentNoun, CUMULATIVE_CONN_WAIT_NAME,
            (byte) 2, CUMULATIVE_CONN_WAIT_UNITS,
            CUMULATIVE_CONN_WAIT_DESC);
    cumulativeConnectionWaitTime.deriveMetric(511);
    cumulativeConnectionWaitTime.update(stats.getCumulativeConnectionWaitTime());
        
    // Create the cumulative connection borrowed count
    StateIntf cumulativeConnectionBorrowedCount = m_metricConsole.getStateFactory()
        .create(metricParentNoun, CUMULATIVE_CONN_BORROWED_NAME,
            (byte) 2, CUMULATIVE_CONN_BORROWED_UNITS, 
            CUMULATIVE_CONN_BORROWED_DESC);
    cumulativeConnectionBorrowedCount.deriveMetric(511);
    cumulativeConnectionBorrowedCount.update(stats.getCumulativeConnectionBorrowedCount());
        
    // Create the cumulative connection use time
    StateIntf cumulativeConnectionUseTime = m_metricConsole.getStateFactory()
        .create(metricParentNoun, CUMULATIVE_CONN_USE_NAME,
            (byte) 2, CUMULATIVE_CONN_USE_UNITS, 
            CUMULATIVE_CONN_USE_DESC);
    cumulativeConnectionUseTime.deriveMetric(511);
    cumulativeConnectionUseTime.update(stats.getCumulativeConnectionUseTime());
    
    // Create the cumulative connection returned count
    StateIntf cumulativeConnectionReturnedCount = m_metricConsole.getStateFactory()
        .create(metricParentNoun, CUMULATIVE_CONN_RETURNED_NAME,
            (byte) 2, CUMULATIVE_CONN_RETURNED_UNITS,
            CUMULATIVE_CONN_RETURNED_DESC);
    cumulativeConnectionReturnedCount.deriveMetric(511);
    cumulativeConnectionReturnedCount.update(stats.getCumulativeConnectionReturnedCount());
    
    // Create the cumulative successful connection wait time
    StateIntf cumulativeSuccessfulConnectionWaitTime = m_metricConsole.getStateFactory()
        .create(metricParentNoun, CUMULATIVE_SUCCESS_CONN_WAIT_NAME,
            (byte) 2, CUMULATIVE_SUCCESS_CONN_WAIT_UNITS,
            CUMULATIVE_SUCCESS_CONN_WAIT_DESC);
    cumulativeSuccessfulConnectionWaitTime.deriveMetric(511);
    cumulativeSuccessfulConnectionWaitTime.update(stats.getCumulativeSuccessfulConnectionWaitTime());
    
    // Create the cumulative successful connection wait count
    StateIntf cumulativeSuccessfulConnectionWaitCount = m_metricConsole.getStateFactory()
        .create(metricParentNoun, CUMULATIVE_SUCCESS_CONN_WAIT_COUNT_NAME,
            (byte) 2, CUMULATIVE_SUCCESS_CONN_WAIT_COUNT_UNITS,
            CUMULATIVE_SUCCESS_CONN_WAIT_COUNT_DESC);
    cumulativeSuccessfulConnectionWaitCount.deriveMetric(511);
    cumulativeSuccessfulConnectionWaitCount.update(stats.getCumulativeSuccessfulConnectionWaitCount());
    
    // Create the cumulative failed connection wait time
    StateIntf cumulativeFailedConnectionWaitTime = m_metricConsole.getStateFactory()
        .create(metricParentNoun, CUMULATIVE_FAILED_CONN_WAIT_NAME,
            (byte) 2, CUMULATIVE_FAILED_CONN_WAIT_UNITS,
            CUMULATIVE_FAILED_CONN_WAIT_DESC);
    cumulativeFailedConnectionWaitTime.deriveMetric(511);
    cumulativeFailedConnectionWaitTime.update(stats.getCumulativeFailedConnectionWaitTime());
    
    // Create the cumulative failed connection wait count
    StateIntf cumulativeFailedConnectionWaitCount = m_metricConsole.getStateFactory()
        .create(metricParentNoun, CUMULATIVE_FAILED_CONN_WAIT_COUNT_NAME,
            (byte) 2, CUMULATIVE_FAILED_CONN_WAIT_COUNT_UNITS,
            CUMULATIVE_FAILED_CONN_WAIT_COUNT_DESC);
    cumulativeFailedConnectionWaitCount.deriveMetric(511);
    cumulativeFailedConnectionWaitCount.update(stats.getCumulativeFailedConnectionWaitCount());
    
    //Check instance type of UniversalConnectionPool
    if (pool instanceof OracleJDBCConnectionPool) {
    	OracleJDBCConnectionPoolStatistics oracleStats = (OracleJDBCConnectionPoolStatistics)stats;
    	// Create the cumulative successful affinity-based borrow count
        StateIntf successfulAffinityBasedBorrowCount = m_metricConsole.getStateFactory()
            .create(metricParentNoun, SUCCESSFUL_AFFINITYBASED_BORROW_COUNT_NAME,
                (byte) 2, SUCCESSFUL_AFFINITYBASED_BORROW_COUNT_UNITS,
                SUCCESSFUL_AFFINITYBASED_BORROW_COUNT_DESC);
        successfulAffinityBasedBorrowCount.deriveMetric(511);
        successfulAffinityBasedBorrowCount.update(oracleStats.getSuccessfulAffinityBasedBorrowCount());
    	// Create the cumulative failed affinity-based borrow count
        StateIntf failedAffinityBasedBorrowCount = m_metricConsole.getStateFactory()
            .create(metricParentNoun, FAILED_AFFINITYBASED_BORROW_COUNT_NAME,
                (byte) 2, FAILED_AFFINITYBASED_BORROW_COUNT_UNITS,
                FAILED_AFFINITYBASED_BORROW_COUNT_DESC);
        failedAffinityBasedBorrowCount.deriveMetric(511);
        failedAffinityBasedBorrowCount.update(oracleStats.getFailedAffinityBasedBorrowCount() );
    	// Create the cumulative successful RCLB-based borrow count
        StateIntf successfulRCLBBasedBorrowCount = m_metricConsole.getStateFactory()
            .create(metricParentNoun, SUCCESSFUL_RCLBBASED_BORROW_COUNT_NAME,
                (byte) 2, SUCCESSFUL_RCLBBASED_BORROW_COUNT_UNITS,
                SUCCESSFUL_RCLBBASED_BORROW_COUNT_DESC);
        successfulRCLBBasedBorrowCount.deriveMetric(511);
        successfulRCLBBasedBorrowCount.update(oracleStats.getSuccessfulRCLBBasedBorrowCount());
    	// Create the cumulative failed RCLB-based borrow count
        StateIntf failedRCLBBasedBorrowCount = m_metricConsole.getStateFactory()
            .create(metricParentNoun, FAILED_RCLBBASED_BORROW_COUNT_NAME,
                (byte) 2, FAILED_RCLBBASED_BORROW_COUNT_UNITS,
                FAILED_RCLBBASED_BORROW_COUNT_DESC);
        failedRCLBBasedBorrowCount.deriveMetric(511);
        failedRCLBBasedBorrowCount.update(oracleStats.getFailedRCLBBasedBorrowCount());
    }

  }

  /**
   * Posts the metrics of all metric-collecting pools to the DMS Console
   */
  void updateMetricSensors() throws UniversalConnectionPoolException {
    logger.finest("about to update metric sensors");

    if (isMetricConsoleAvailable()) {
      try {
        // The ID list is copied first, so the loop works on a fixed array even if pools are added
        // or removed meanwhile.
        String[] uniquePoolIDs = getMetricPoolNames();
        for (int i=0; i < uniquePoolIDs.length; i++) {
          // An ID whose pool is no longer in m_connPool yields null. The per-pool update then
          // throws 351, which is rewrapped as 377 and ends this pass for the remaining pools.
          UniversalConnectionPool connectionPool = (uniquePoolIDs[i] != null) ? m_connPool.get(uniquePoolIDs[i])
                                          : null;
          updateMetricSensors(connectionPool);
        }
      } catch (UniversalConnectionPoolException e) {
        UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_ADMIN_METRIC_UPDATE_SENSORS, e);
 
      }
    }
  }

  /**
   * Updates the metric sensors for the specified pool
   * 
   * @param connectionPool
   *            <code>UniversalConnectionPool</code> specifies the pool for which
   *            metric has to be updated
   */
  private synchronized void updateMetricSensors(
      UniversalConnectionPool connectionPool)
      throws UniversalConnectionPoolException {
    
    if (null == connectionPool) {
      UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_ADMIN_MGR_POOL_DOESNOT_EXIST);
    }

    logger.log(Level.FINEST, "update metric sensors for connectionPool: {0}", connectionPool);
    String poolName = connectionPool.getName();

    NounIntf metricParentNoun = null;
    if (!m_localMetricConsole) {
      metricParentNoun = (poolName != null) ? m_parentNouns.get(poolName)
                                            : null;
    } else {
      // This uses get rather than create: the sensors must already exist from createMetricSensors,
      // or the casts below fail on a missing sensor.
      metricParentNoun = m_metricConsole.getNounFactory()
          .get(UCP_METRIC_NAME + "/" + poolName);
    }

    // fetch the current statistics
    UniversalConnectionPoolStatistics stats = connectionPool.getStatistics();

    assert (stats != null);

    // now update the sensors
    ((State) metricParentNoun.getSensor(TOTAL_CONN_NAME)).update(stats
        .getTotalConnectionsCount());
    ((State) metricParentNoun.getSensor(AVAILABLE_CONN_NAME)).update(stats
        .getAvailableConnectionsCount());
    ((State) metricParentNoun.getSensor(BORROWED_CONN_NAME)).update(stats
        .getBorrowedConnectionsCount());
    ((State) metricParentNoun.getSensor(AVERAGE_BORROWED_CONN_NAME)).update(stats
        .getAverageBorrowedConnectionsCount());
    ((State) metricParentNoun.getSensor(PEAK_CONN_NAME)).update(stats
        .getPeakConnectionsCount());
    ((State) metricParentNoun.getSensor(REMAINING_CONN_NAME)).update(stats
        .getRemainingPoolCapacityCount());
    ((State) metricParentNoun.getSensor(LABELED_CONN_NAME)).update(stats
        .getLabeledConnectionsCount());
    ((State) metricParentNoun.getSensor(CREATED_CONN_NAME)).update(stats
        .getConnectionsCreatedCount());
    ((State) metricParentNoun.getSensor(CLOSED_CONN_NAME)).update(stats
        .getConnectionsClosedCount());
    ((State) metricParentNoun.getSensor(AVG_CONN_WAIT_NAME)).update(stats
        .getAverageConnectionWaitTime());
    ((State) metricParentNoun.getSensor(PEAK_CONN_WAIT_NAME)).update(stats
        .getPeakConnectionWaitTime());
    ((State) metricParentNoun.getSensor(ABANDONED_CONN_NAME)).update(stats
        .getAbandonedConnectionsCount());
    ((State) metricParentNoun.getSensor(PENDING_REQUEST_NAME)).update(stats
        .getPendingRequestsCount());
    ((State) metricParentNoun.getSensor(CUMULATIVE_CONN_WAIT_NAME)).update(stats
        .getCumulativeConnectionWaitTime());
    ((State) metricParentNoun.getSensor(CUMULATIVE_CONN_BORROWED_NAME)).update(stats
        .getCumulativeConnectionBorrowedCount());
    ((State) metricParentNoun.getSensor(CUMULATIVE_CONN_USE_NAME)).update(stats
        .getCumulativeConnectionUseTime());
    ((State) metricParentNoun.getSensor(CUMULATIVE_CONN_RETURNED_NAME)).update(stats
        .getCumulativeConnectionReturnedCount());
    ((State) metricParentNoun.getSensor(CUMULATIVE_SUCCESS_CONN_WAIT_NAME)).update(stats
        .getCumulativeSuccessfulConnectionWaitTime());
    ((State) metricParentNoun.getSensor(CUMULATIVE_SUCCESS_CONN_WAIT_COUNT_NAME)).update(stats
        .getCumulativeSuccessfulConnectionWaitCount());
    ((State) metricParentNoun.getSensor(CUMULATIVE_FAILED_CONN_WAIT_NAME)).update(stats
        .getCumulativeFailedConnectionWaitTime());
    ((State) metricParentNoun.getSensor(CUMULATIVE_FAILED_CONN_WAIT_COUNT_NAME)).update(stats
        .getCumulativeFailedConnectionWaitCount());
    
    //Check instance type of UniversalConnectionPool
    if (connectionPool instanceof OracleJDBCConnectionPool) {
        OracleJDBCConnectionPoolStatistics oracleStats = (OracleJDBCConnectionPoolStatistics)stats;
        ((State) metricParentNoun.getSensor(SUCCESSFUL_AFFINITYBASED_BORROW_COUNT_NAME)).update(oracleStats
                .getSuccessfulAffinityBasedBorrowCount());
        ((State) metricParentNoun.getSensor(FAILED_AFFINITYBASED_BORROW_COUNT_NAME)).update(oracleStats
                .getFailedAffinityBasedBorrowCount());
        ((State) metricParentNoun.getSensor(SUCCESSFUL_RCLBBASED_BORROW_COUNT_NAME)).update(oracleStats
                .getSuccessfulRCLBBasedBorrowCount());
        ((State) metricParentNoun.getSensor(FAILED_RCLBBASED_BORROW_COUNT_NAME)).update(oracleStats
                .getFailedRCLBBasedBorrowCount());    	
    }
  }

  /**
   * Checks if DMS console is present in the runtime environment and
   * initializes it if needed
   * 
   * @return <code>boolean</code>
   */
  private boolean isMetricConsoleAvailable() {
    boolean metricConsoleExists = false;

    // Once a console is cached it is reused without re-initialising. Any failure leaves it null,
    // so the probe is retried on the next call.
    if (m_metricConsole != null) {
      metricConsoleExists = true;
    } else {
      try {
        // The class is looked up through the thread's context class loader and initialised, so an
        // absent DMS library gives ClassNotFoundException instead of a later linkage error.
        ClassLoader clsLoader = Thread.currentThread().getContextClassLoader();
        // Dummy call to Class.forName, just to check if DMS class exists.
        Class.forName("oracle.dms.console.DMSConsole", true, clsLoader);
        // this initializes the console
        m_metricConsole = DMSConsole.getConsole();
        // The local console is initialised under the same UCP_METRIC_NAME root that sensor nouns
        // are created beneath.
        m_metricConsole.init(UCP_METRIC_NAME);
        metricConsoleExists = true;
      } catch (ClassNotFoundException cnf) {
        logger.log(Level.FINEST, "DMSConsole class cannot be found.", cnf);
      } catch (SecurityException e) {
        logger.log(Level.FINEST, "security", e);
      } catch (RuntimeException re) {
        logger.log(Level.FINEST, "Runtime Exception occurred while initializing the metric console", re);
      } catch (Exception e) {
        logger.log(Level.FINEST, "Exception occurred while initializing the metric console", e);
      }
    }
    return metricConsoleExists;
  }

  /**
   * Stops the metrics collection for the pool
   * 
   * @param poolName
   *            String specifying the poolName of the connection pool
   * @throws UniversalConnectionPoolException
   */
  synchronized public void stopMetricsCollection(String poolName)
      throws UniversalConnectionPoolException {
    if (poolName == null) {
      throw UCPErrorHandler.newUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_POOL_NULL);
    } else {
      logger.log(Level.FINEST, "poolName: {0}", poolName);
      if (isMetricConsoleAvailable()) {
        try {
          if (isMetricConsoleAvailable()) {

            NounIntf metricParentNoun = null;

            // if the console is registered from outside, get the parent noun
            // from the m_parentNouns hashtable otherwise from the local console
            if (!m_localMetricConsole) {
              metricParentNoun = (poolName != null) ? m_parentNouns
                  .get(poolName) : null;
            } else {
              metricParentNoun = m_metricConsole.getNounFactory().get(
                  UCP_METRIC_NAME + "/" + poolName);
            }

            // destroy the noun heirarchy underneath
            // This should stop all the event posting for all sensors underneath
            if (metricParentNoun != null)
              metricParentNoun.destroy();

            // get unique pool, through which all metric related, lookups will
            // be done
            String uniquePoolID = getManagerPoolID(poolName);
            if (m_metricPools.contains(uniquePoolID))
              m_metricPools.remove(uniquePoolID);
            if (m_parentNouns.containsKey(poolName))
              m_parentNouns.remove(poolName);
            // if that was the last PoolName there for metric collection, then
            // stop the posting thread
            if (m_metricPools.size() == 0) {
              disableUpdateMetricTimer();
              // Dont do anything when console is registered by outside world

              // if console has been created here, then destroy it
              if (m_localMetricConsole)
                m_metricConsole.exit();
              m_metricConsole = null;
              // The flag is reset to its default, so a later start re-initialises a local console
              // unless setMetricConsole is called again.
              m_localMetricConsole = DEFAULT_LOCAL_METRIC_CONSOLE;
            }
          }
        } catch (UniversalConnectionPoolException e) {
          UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_ADMIN_STOP_METRIC_COLLECTION, e);
        }

      }
    }
  }

  public synchronized void setMetricUpdateInterval(int metricInterval)
      throws UniversalConnectionPoolException {
    logger.log(Level.FINEST, "setMetricUpdateInterval: {0}", metricInterval);

    // Negative intervals are rejected. Zero is accepted and means metrics are never posted
    // periodically.
    if (metricInterval < 0) {
      UCPErrorHandler
          .throwUniversalConnectionPoolException(UCPErrorHandler.UCP_INVALID_POOL_CONFIGURATION);
    }

    // The timer is only rebuilt when the value actually changes. The old task is cancelled before
    // the new interval is stored, so two tasks never run together.
    if (m_metricInterval != metricInterval) {
      disableUpdateMetricTimer();

      m_metricInterval = metricInterval;

      // The timer is restarted only if a console is already in use. Otherwise it is started later
      // by startMetricsCollection using the stored interval.
      if (m_metricConsole != null && m_metricInterval > 0) {
        initUpdateMetricTimer();
      }
    }
  }

  public int getMetricUpdateInterval() {
    return m_metricInterval;
  }

  /**
   * Only affects later destroys, which skip MBean unregistration when it is false.
   */
  public synchronized void setJmxEnabled(boolean jmxFlag)
      throws UniversalConnectionPoolException {
    logger.log(Level.FINEST, "JmxEnabled: {0}", jmxFlag);
    m_jmxFlag = jmxFlag;
  }

  public boolean isJmxEnabled() {
    return m_jmxFlag;
  }

  /**
   * Schedules the periodic metrics update task with the timer manager
   * 
   * @throws UniversalConnectionPoolException
   */
  private void initUpdateMetricTimer() throws UniversalConnectionPoolException {
    logger.finest("entering");
    if (m_metricInterval > 0) {
      try {
        // The interval is kept in seconds, but the timer takes milliseconds. For example, the
        // default 60 becomes 60 * 1000 = 60000 ms. The initial delay of 0 means the first post
        // runs right away rather than one interval later.
        m_updateMetricTimer = getTimerManager().schedule(
            new MetricsUpdateTimerTask(), 0L, m_metricInterval * 1000);
        // This flag is what startMetricsCollection checks so that only one posting task is
        // scheduled for all pools.
        m_metricsPostingThread = true;
      } catch (Exception exc) {
        UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_ADMIN_METRIC_UPDATE_TIMER, exc);
      }
    } else
      m_updateMetricTimer = null;
  }

  private void disableUpdateMetricTimer()
      throws UniversalConnectionPoolException {
    logger.finest("entering");
    // Cancelling is guarded by the handle, so repeated calls or calls before any scheduling do
    // nothing.
    if (m_updateMetricTimer != null) {
      m_updateMetricTimer.cancel();
      m_metricsPostingThread = false;
      m_updateMetricTimer = null;
    }
  }

  /**
   * This changes the level through the shared logger factory, not just for this manager.
   */
  public void setLogLevel(Level newLogLevel) {
    logger.log(Level.FINEST, "setLogLevel: {0}", newLogLevel);
    UCPLoggerFactory.setLogLevel(newLogLevel);
  }

  public Level getLogLevel() {
    return UCPLoggerFactory.getLogLevel();
  }

  /**
   * Marks the console as supplied from outside. Nouns are then taken from m_parentNouns, and the
   * console is not exited on the last stop.
   */
  protected void setMetricConsole(DMSConsole metricConsole) {
    this.m_metricConsole = metricConsole;
    this.m_localMetricConsole = false;
  }

  /**
   * Registered nouns are looked up by pool name, so they must be set before startMetricsCollection
   * is called for that pool.
   */
  protected void setMetricParentNoun(String poolName, NounIntf metricParentNoun) {
    m_parentNouns.put(poolName, metricParentNoun);
  }
  
  protected StateIntf getStateMetric(String poolName, UCPMetric ucpMetric) {
    StateIntf stateMetric = null;
    // Only nouns registered through setMetricParentNoun are consulted. With the local console this
    // returns null.
    NounIntf metricParentNoun = (poolName != null) ? m_parentNouns.get(poolName) : null;
    if (metricParentNoun != null) {
      // The enum is translated to the sensor name through the static m_ucpMetrics table, so every
      // UCPMetric value needs an entry there.
      stateMetric = (StateIntf)metricParentNoun.getSensor(m_ucpMetrics.get(ucpMetric));
    }
    return stateMetric;
  }
  
  public static TimerManager getTimerManager() {
    // The lock is taken on whichever instance is current, so a reader waits while setTimerManager
    // holds that same instance.
    synchronized (m_timerManager) {
      return m_timerManager;
    }
  }

  public static boolean setTimerManager(TimerManager timerManager) {
    TimerManager oldTm = m_timerManager;
    // The old manager is locked first and then the new one, so the swap cannot happen while
    // another caller holds the outgoing manager. The replacement is refused (false) while the
    // current manager is still running, so timers already scheduled are never orphaned on a
    // manager that is no longer referenced.
    synchronized (oldTm) {
      synchronized (timerManager) {
        if (oldTm.isRunning()) {
          return false;
        } else {
          m_timerManager = timerManager;
          return true;
        }
      }
    }
  }
  
  public static TaskManager getTaskManager() {
    synchronized (m_taskManager) {
      return m_taskManager;
    }
  }

  public static boolean setTaskManager(TaskManager taskManager) {
    TaskManager oldTm = m_taskManager;
    // Same rule as setTimerManager: the old task manager is locked, then the new one, and the swap
    // only happens while the old manager is not running.
    synchronized (oldTm) {
      synchronized (taskManager) {
        if (oldTm.isRunning()) {
          return false;
        } else {
          m_taskManager = taskManager;
          return true;
        }
      }
    }
  }
}
