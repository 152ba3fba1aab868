/*
 * Pooled JDBC data source that collects connection and pool settings, builds a connection pool
 * from them on first use, and from then on forwards each setting change to the live pool or
 * connection factory. Settings live either in plain fields, each guarded by its own lock object,
 * or in AutoProperty objects that hold a value before creation and delegate to the pool
 * afterwards; m_created tells every setter which path to take. getConnection calls startPool,
 * which asks the pool manager to create a pool with this object as its adapter.
 * createUniversalConnectionPool then instantiates the configured factory class reflectively,
 * pushes settings into it through bean setters, picks one of four pool types and replays every
 * AutoProperty into the new pool. The object also acts as its own JNDI reference and object
 * factory, writing its settings to string addresses and rebuilding an instance from them.
 */
package oracle.repackaged.ucp.jdbc;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;
import javax.sql.DataSource;

import oracle.repackaged.ucp.ConnectionAffinityCallback;
import oracle.repackaged.ucp.ConnectionLabelingCallback;
import oracle.repackaged.ucp.NoAvailableConnectionsException;
import oracle.repackaged.ucp.UniversalConnectionPool;
import oracle.repackaged.ucp.UniversalConnectionPoolAdapter;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.admin.JDBCUniversalConnectionPoolMBeanImpl;
import oracle.repackaged.ucp.admin.UniversalConnectionPoolMBean;
import oracle.repackaged.ucp.admin.UniversalConnectionPoolManager;
import oracle.repackaged.ucp.admin.UniversalConnectionPoolManagerHelper;
import oracle.repackaged.ucp.admin.UniversalConnectionPoolManagerImpl;
import oracle.repackaged.ucp.admin.UniversalConnectionPoolManagerMBean;
import oracle.repackaged.ucp.admin.UniversalConnectionPoolManagerMBeanImpl;
import oracle.repackaged.ucp.common.UniversalConnectionPoolBase;
import oracle.repackaged.ucp.jdbc.oracle.OracleConnectionConnectionPool;
import oracle.repackaged.ucp.jdbc.oracle.OracleDataSourceConnectionFactoryAdapter;
import oracle.repackaged.ucp.jdbc.oracle.OracleDriverConnectionFactoryAdapter;
import oracle.repackaged.ucp.jdbc.oracle.OracleJDBCConnectionPool;
import oracle.repackaged.ucp.jdbc.oracle.OracleJDBCConnectionPoolStatisticsImpl;
import oracle.repackaged.ucp.jdbc.proxy.ConnectionProxyFactory;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.Util;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

/**
 *  <p>
 *  PoolDataSource接口的实现，基于UCP连接池提供数据源功能。
 * </p>
 * <p>PoolDataSource连接属性</p>
 * <ul>
 *   <li>
 *   <em>用户</em>: 应用程序设置的用户名，用于连接到数据库服务器。用户名可能在
 * 连接时由getConnection方法的用户参数覆盖。
 *   </li>
 *   <li>
 *   <em>密码</em>: 应用程序设置的密码，用于连接到数据库服务器。密码可能由
 * getConnection方法的密码参数在连接时覆盖。
 *   </li>
 *   <li>
 *   <em>url</em>: 用于连接到数据库服务器的URL。
 *   </li>
 *   <li>
 *   <em>serverName</em>：用于连接到数据库服务器的服务器名称。
 *   </li>
 *   <li>
 *   <em>portNumber</em>: 用于连接到数据库服务器的端口。
 *   </li>
 *   <li>
 *   <em>databaseName</em>: 用于连接到数据库的数据库名称。
 *   </li>
 *   <li>
 *   <em>dataSourceName</em>: 数据源的名称。
 *   </li>
 *   <li>
 *   <em>description</em>: 数据源的描述。
 *   </li>
 *   <li>
 *   <em>networkProtocol</em> ：数据源的网络协议。
 *   </li>
 *   <li>
 *   <em>roleName</em>：数据库默认角色名称。
 *   </li>
 * </ul>
 * <p>PoolDataSource固有属性</p>
 * <ul>
 *   <li>
 *     <em>connectionFactoryClassName</em>: UCP使用此类名称创建连接工厂（DataSource或Driver）来创建新连接。
 *   </li>
 *   <li>
 *     <em>connectionProperties</em>: 设置创建连接时使用的连接属性。
 *   </li>
 *   <li>
 *     <em>validateConnectionOnBorrow</em>: 如果为true，则在借用连接时验证连接。验证连接的SQL查询字符串由sqlForValidateConnection指定。默认值为false。
 *   </li>
 *   <li>
 *     <em>sqlForValidateConnection</em> ：设置用于验证连接的SQL。
 *   </li>
 *   <li>
 *     <em>connectionPoolName</em>: 设置名称以识别连接池。
 *   </li>
 *   <li>
 *     <em>initialPoolSize</em>: 设置启动时创建的连接数。默认值为0。
 *   </li>
 *   <li>
 *     <em>minPoolSize</em>: 设置要保持在池中的最小连接数。默认值为0。
 *   </li>
 *   <li>
 *     <em>maxPoolSize</em>：设置在该池中可以拥有的最大连接数。默认值是Integer.MAX_VALUE。
 *   </li>
 *   <li>
 *     <em>abandonedConnectionTimeout</em>：设置借用连接的最大使用时间。
 *   </li>
 *   <li>
 *     <em>timeToLiveConnectionTimeout</em>：设置借来的连接的最大存活时间。
 *   </li>
 *   <li>
 *     <em>inactiveConnectionTimeout</em>：设置不活动连接可以在池中保持空闲的最大时间。
 *   </li>
 *   <li>
 *     <em>timeoutCheckInterval</em>：设置超时检查的间隔。默认值为30。
 *   </li>
 *   <li>
 *     <em>maxStatements</em>：设置在连接上缓存的语句数。默认值为0。
 *   </li>
 *   <li>
 *     <em>onsConfiguration</em>：设置ONS配置。
 *   </li>
 *   <li>
 *     <em>connectionWaitTimeout</em>：设置连接请求等待可用连接的时间。默认值为3。
 *   </li>
 *   <li>
 *     <em>maxConnectionReuseTime</em>：连接的最大重用时间。
 *   </li>
 *   <li>
 *     <em>maxConnectionReuseCount</em>：连接的最大重用计数。
 *   </li>
 * </ul>
 */
public class PoolDataSourceImpl implements PoolDataSource, Serializable,
    Referenceable, ObjectFactory, UniversalConnectionPoolAdapter {

  /**
   * Static, so the static helpers setProperty and toBasicType log through it as well as every
   * instance.
   */
  private final static Logger logger =
      UCPLoggerFactory.createLogger(PoolDataSourceImpl.class.getCanonicalName());

  /**
   * Every AutoProperty adds itself here from its constructor, so the list order is the declaration
   * order of the fields below. This list must be declared above them: Java runs field initializers
   * top to bottom, and a list declared later would still be null when the first AutoProperty tries
   * to register. createUniversalConnectionPool walks the list to replay each stored value into a
   * newly built pool.
   */
  final List<AutoProperty> m_autoProperties = new ArrayList<AutoProperty>();

  /**
   * A setting that is held here until the pool exists and lives in the pool or connection factory
   * afterwards; m_created decides which side set and get use. m_err is the error code reported
   * when forwarding fails. Subclasses assign it in an instance initializer, which runs after this
   * constructor, and where none assigns it the field keeps its default of 0.
   */
  abstract class AutoProperty<T> {
    protected T m_value;
    protected int m_err;

    AutoProperty(T value) {
      m_value = value;
      PoolDataSourceImpl.this.m_autoProperties.add(this);
    }

    /**
     * Accepts every value by default; of the settings below, only maxStatements overrides it.
     */
    boolean isValid(T r) {
      return true;
    }

    abstract void onSet(T value) throws Exception;

    abstract T onGet();

    /**
     * Validation comes first, then the forward through onSet, and m_value is updated only after
     * onSet returns. A forward that throws therefore leaves the previous stored value in place.
     * Before creation nothing is forwarded and the value is just kept for the later replay. The
     * method is synchronized on this AutoProperty, so sets and gets of one setting never
     * interleave.
     */
    synchronized void set(T value) throws SQLException {
      if (!isValid(value)) {
        UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_INVALID_POOL_CONFIGURATION,
            null);
      }
      try {
        if (m_created.get()) {
          onSet(value);
        }
        m_value = value;
      } catch (Exception e) {
        UCPErrorHandler.throwSQLException(m_err, e);
      }
    }

    /**
     * Re-applies the stored value. Called after m_created turns true, this pushes the value into
     * the new pool or factory; called earlier, it only re-validates and re-stores it.
     */
    synchronized void set() throws SQLException {
      set(m_value);
    }

    /**
     * After creation the value is read back through onGet, so it reflects what the pool holds
     * rather than what was last stored here.
     */
    synchronized T get() {
      return (m_created.get()) ? onGet() : m_value;
    }

    /**
     * Returns the stored value, not a live read, and throws NullPointerException when that value
     * is null; getReference therefore checks get() first wherever null is possible.
     */
    public String toString() {
      return m_value.toString();
    }
  };

  /**
   * Write-only variant used for the callbacks: onGet yields null, so once the pool is created
   * get() returns null whatever was registered.
   */
  abstract class AutoPropertyX<T> extends AutoProperty<T> {
    AutoPropertyX(T value) {
      super(value);
    }

    T onGet() {
      return null;
    }
  };

  /**
   * Each plain setting has its own lock object, so unrelated getters and setters do not contend.
   * initConnectionFactory takes the same lock while it reads the value into the factory.
   */
  private final Object m_userLocker = new Object();
  private String m_user = null;
  private final Object m_passwordLocker = new Object();
  private String m_password = null;
  private final Object m_urlLocker = new Object();
  private String m_url = null;
  private final Object m_serverNameLocker = new Object();
  private String m_serverName = null;
  private final Object m_portNumberLocker = new Object();
  /**
   * 0 counts as unset: initConnectionFactory copies the port into driver properties only when it
   * is non-zero.
   */
  private int m_portNumber = 0;
  private final Object m_databaseNameLocker = new Object();
  private String m_databaseName = null;
  /**
   * Forwarded to the connection factory as a bean property, not to the pool; onGet returns the
   * stored value because the factory is never read back.
   */
  private final AutoProperty<String> m_dataSourceName =
      new AutoProperty<String>(null) {
        {
          m_err = UCPErrorHandler.SQL_CANNOT_SET_DATASOURCE_NAME;
        }

        void onSet(String value) throws Exception {
          setProperty(m_connectionFactory, "dataSourceName", value, true, true);
        }

        String onGet() {
          return m_value;
        }
      };
  /**
   * Same factory-forwarding pattern as dataSourceName, under the description bean property.
   */
  private final AutoProperty<String> m_description =
      new AutoProperty<String>(null) {
        {
          m_err = UCPErrorHandler.SQL_CANNOT_SET_DATASOURCE_DESCRIPTION;
        }

        void onSet(String value) throws Exception {
          setProperty(m_connectionFactory, "description", value, true, true);
        }

        String onGet() {
          return m_value;
        }
      };
  /**
   * Forwarded leniently like dataSourceName; for Driver factories initConnectionFactory also
   * copies a non-empty value into the factory properties map.
   */
  private final AutoProperty<String> m_networkProtocol =
      new AutoProperty<String>(null) {
        {
          m_err = UCPErrorHandler.SQL_CANNOT_SET_DATASOURCE_NETWORKPROTOCOL;
        }

        void onSet(String value) throws Exception {
          setProperty(m_connectionFactory, "networkProtocol", value, true,
              true);
        }

        String onGet() {
          return m_value;
        }
      };
  private final Object m_roleNameLocker = new Object();
  private String m_roleName = null;
  private final Object m_connectionPropertiesLocker = new Object();
  /**
   * Kept separately from the factory properties; it reaches the factory as a single
   * connectionProperties bean property, and only for factory class names with the pool-package
   * prefix.
   */
  private final Properties m_connectionProperties = new Properties();
  private final Object m_connectionFactoryPropertiesLocker = new Object();
  /**
   * Applied name by name to DataSource factories. For Driver factories the whole map is handed to
   * the Driver adapter at pool creation, so later additions land in that same object.
   */
  private final Properties m_connectionFactoryProperties = new Properties();
  /**
   * Starts as the empty string rather than null because it is also used as a lock.
   */
  protected String m_connectionFactoryClassName = "";
  /**
   * Set by initConnectionFactory from whether the created factory implements java.sql.Driver. It
   * selects the adapter type and decides whether settings are copied into
   * m_connectionFactoryProperties.
   */
  private boolean m_isDriverFactory = false;
  /**
   * Null until initConnectionFactory runs; the setters that forward after creation rely on it
   * being set by then.
   */
  protected Object m_connectionFactory = null;
  /**
   * Applied to the pool at creation only when non-empty; after creation the pool's own name is
   * authoritative.
   */
  private String m_connectionPoolName = null;
  /**
   * No initializer assigns m_err here, so a forwarding failure is reported with the default code
   * 0.
   */
  private final AutoProperty<Boolean> m_validateConnectionOnBorrow =
      new AutoProperty<Boolean>(false) {
        void onSet(Boolean value) throws Exception {
          m_cp.setValidateConnectionOnBorrow(value);
        }

        Boolean onGet() {
          return m_cp.getValidateConnectionOnBorrow();
        }
      };
  /**
   * Null means no validation SQL; the setter rejects the empty string before it gets here.
   */
  private final AutoProperty<String> m_SQLForValidateConnection =
      new AutoProperty<String>(null) {
        {
          m_err = UCPErrorHandler.SQL_INVALID_POOL_CONFIGURATION;
        }

        void onSet(String value) throws Exception {
          m_cp.setSQLForValidateConnection(value);
        }

        String onGet() {
          return m_cp.getSQLForValidateConnection();
        }
      };
  private final AutoProperty<Integer> m_initialPoolSize =
      new AutoProperty<Integer>(0) {
        {
          m_err = 6;
        }

        void onSet(Integer value) throws Exception {
          m_cp.setInitialPoolSize(value);
        }

        Integer onGet() {
          return m_cp.getInitialPoolSize();
        }
      };
  private final AutoProperty<Integer> m_minPoolSize =
      new AutoProperty<Integer>(0) {
        {
          m_err = UCPErrorHandler.SQL_INVALID_MIN_POOL_SIZE;
        }

        void onSet(Integer value) throws Exception {
          m_cp.setMinPoolSize(value);
        }

        Integer onGet() {
          return m_cp.getMinPoolSize();
        }
      };
  /**
   * Defaults to Integer.MAX_VALUE, so the pool size is effectively unbounded unless a limit is
   * set.
   */
  private final AutoProperty<Integer> m_maxPoolSize =
      new AutoProperty<Integer>(Integer.MAX_VALUE) {
        {
          m_err = UCPErrorHandler.SQL_INVALID_MAX_POOL_SIZE;
        }

        void onSet(Integer value) throws Exception {
          m_cp.setMaxPoolSize(value);
        }

        Integer onGet() {
          return m_cp.getMaxPoolSize();
        }
      };
  private final AutoProperty<Integer> m_abandonedConnectionTimeout =
      new AutoProperty<Integer>(0) {
        {
          m_err = UCPErrorHandler.SQL_INVALID_ABAN_CONN_TIMEOUT;
        }

        void onSet(Integer value) throws Exception {
          m_cp.setAbandonedConnectionTimeout(value);
        }

        Integer onGet() {
          return m_cp.getAbandonedConnectionTimeout();
        }
      };
  private final AutoProperty<Integer> m_timeToLiveConnectionTimeout =
      new AutoProperty<Integer>(0) {
        {
          m_err = UCPErrorHandler.SQL_INVALID_TIMETO_LIVE_CONN_TIMEOUT;
        }

        void onSet(Integer value) throws Exception {
          m_cp.setTimeToLiveConnectionTimeout(value);
        }

        Integer onGet() {
          return m_cp.getTimeToLiveConnectionTimeout();
        }
      };
  private final AutoProperty<Integer> m_inactiveConnectionTimeout =
      new AutoProperty<Integer>(0) {
        {
          m_err = UCPErrorHandler.SQL_INVALID_INACTIVE_TIMEOUT;
        }

        void onSet(Integer value) throws Exception {
          m_cp.setInactiveConnectionTimeout(value);
        }

        Integer onGet() {
          return m_cp.getInactiveConnectionTimeout();
        }
      };
  /**
   * Default comes from UniversalConnectionPoolBase, so the value read back before creation matches
   * what a fresh pool starts with.
   */
  private final AutoProperty<Integer> m_timeoutCheckInterval =
      new AutoProperty<Integer>(UniversalConnectionPoolBase.DEFAULT_TIMEOUT_CHECK_INTERVAL) {
        {
          m_err = UCPErrorHandler.SQL_INVALID_TIME_CHK_INTERVAL;
        }

        void onSet(Integer value) throws Exception {
          m_cp.setTimeoutCheckInterval(value);
        }

        Integer onGet() {
          return m_cp.getTimeoutCheckInterval();
        }
      };
  private final AutoProperty<Integer> m_maxStatements =
      new AutoProperty<Integer>(0) {
        {
          m_err = UCPErrorHandler.SQL_FAILED_MAX_STATEMENTS;
        }

        void onSet(Integer value) throws Exception {
          m_cp.setMaxStatements(value);
        }

        Integer onGet() {
          return m_cp.getMaxStatements();
        }

        // Rejects negative counts before anything is forwarded, and 0 passes. For example, set(-1)
        // fails with the invalid-configuration error while set(0) is stored.
        boolean isValid(Integer value) {
          return (value >= 0);
        }
      };
  private final AutoProperty<Integer> m_connectionWaitTimeout =
      new AutoProperty<Integer>(UniversalConnectionPoolBase.DEFAULT_CONNECTION_WAIT_TIMEOUT) {
        {
          m_err = UCPErrorHandler.SQL_INVALID_CONN_WAIT_TIMEOUT;
        }

        void onSet(Integer value) throws Exception {
          m_cp.setConnectionWaitTimeout(value);
        }

        Integer onGet() {
          return m_cp.getConnectionWaitTimeout();
        }
      };
  private final AutoProperty<Long> m_maxConnectionReuseTime =
      new AutoProperty<Long>(0L) {
        {
          m_err = UCPErrorHandler.SQL_INVALID_MAX_CONN_REUSE_TIME;
        }

        void onSet(Long value) throws Exception {
          m_cp.setMaxConnectionReuseTime(value);
        }

        Long onGet() {
          return m_cp.getMaxConnectionReuseTime();
        }
      };
  private final AutoProperty<Integer> m_maxConnectionReuseCount =
      new AutoProperty<Integer>(0) {
        {
          m_err = UCPErrorHandler.SQL_INVALID_MAX_CONN_REUSE_COUNT;
        }

        void onSet(Integer value) throws Exception {
          m_cp.setMaxConnectionReuseCount(value);
        }

        Integer onGet() {
          return m_cp.getMaxConnectionReuseCount();
        }
      };
  /**
   * m_err is chosen inside onSet according to whether a callback is being registered or removed,
   * so a failure carries the matching code. Replaying a stored null into a new pool calls the
   * pool's remove method.
   */
  private final AutoProperty<ConnectionLabelingCallback> m_connectionLabelingCallback =
      new PoolDataSourceImpl.AutoPropertyX<ConnectionLabelingCallback>(null) {
        void onSet(ConnectionLabelingCallback value) throws Exception {
          if (null != value) {
            m_err = UCPErrorHandler.SQL_POOL_REG_LABEL_CB_ERROR;
            m_cp.registerConnectionLabelingCallback(value);
          } else {
            m_err = UCPErrorHandler.SQL_POOL_REMOVE_LABEL_CB_ERROR;
            m_cp.removeConnectionLabelingCallback();
          }
        }
      };
  /**
   * Same register-or-remove logic as the labeling callback, applied to the affinity callback.
   */
  private final AutoProperty<ConnectionAffinityCallback> m_connectionAffinityCallback =
      new PoolDataSourceImpl.AutoPropertyX<ConnectionAffinityCallback>(null) {
        void onSet(ConnectionAffinityCallback value) throws Exception {
          if (null != value) {
            m_err = UCPErrorHandler.SQL_POOL_REG_AFFI_CB_ERROR;
            m_cp.registerConnectionAffinityCallback(value);
          } else {
            m_err = UCPErrorHandler.SQL_POOL_REMOVE_AFFI_CB_ERROR;
            m_cp.removeConnectionAffinityCallback();
          }
        }
      };
  /**
   * Defaults to Integer.MAX_VALUE, so the pool receives the largest possible trigger count unless
   * one is set.
   */
  private final AutoProperty<Integer> m_connectionHarvestTriggerCount =
      new AutoProperty<Integer>(Integer.MAX_VALUE) {
        {
          m_err = UCPErrorHandler.SQL_INVALID_CONN_HARVEST_TRIGGER_COUNT;
        }

        void onSet(Integer value) throws Exception {
          m_cp.setConnectionHarvestTriggerCount(value);
        }

        Integer onGet() {
          return m_cp.getConnectionHarvestTriggerCount();
        }
      };
  private final AutoProperty<Integer> m_connectionHarvestMaxCount =
      new AutoProperty<Integer>(UniversalConnectionPoolBase.DEFAULT_CONNECTION_HARVEST_MAX_COUNT) {
        {
          m_err = UCPErrorHandler.SQL_INVALID_CONN_HARVEST_MAX_COUNT;
        }

        void onSet(Integer value) throws Exception {
          m_cp.setConnectionHarvestMaxCount(value);
        }

        Integer onGet() {
          return m_cp.getConnectionHarvestMaxCount();
        }
      };
  private DataSource m_dataSource = null;
  /**
   * Becomes true once createUniversalConnectionPool has built the pool, and is reset to false if
   * that fails. Every setter checks it to decide between only storing a value and also forwarding
   * it.
   */
  private AtomicBoolean m_created = new AtomicBoolean(false);
  /**
   * True after startPool finishes. The AtomicBoolean object also serves as the monitor that
   * serializes pool creation, starting and naming.
   */
  private AtomicBoolean m_started = new AtomicBoolean(false);
  /**
   * Null until creation; a failed creation sets it back to null.
   */
  protected JDBCConnectionPool m_cp = null;
  /**
   * Stored as false until set; once created, the value is read back from the pool's failover flag.
   */
  private final AutoProperty<Boolean> m_fastConnectionFailoverEnabled =
      new AutoProperty<Boolean>(false) {
        {
          m_err = UCPErrorHandler.SQL_FAILED_ENABLE_FAILOVER;
        }

        void onSet(Boolean value) throws Exception {
          m_cp.setFailoverEnabled(value);
        }

        Boolean onGet() {
          return m_cp.isFailoverEnabled();
        }
      };
  private final Object m_onsConfigurationStringLocker = new Object();
  private String m_onsConfigurationString = null;
  /**
   * Fetched lazily in startPool; the MBean route is used only when the manager reports JMX as
   * enabled.
   */
  private UniversalConnectionPoolManagerMBean m_mgrMBean = null;
  private UniversalConnectionPoolManager m_mgr = null;

  /**
   * 创建（如尚未创建）并启动底层连接池。getConnection方法会自动调用此方法。
   */
  public void startPool() throws SQLException {
    synchronized (m_started) {
      // Once m_started is true this whole block is skipped, so this method does not restart a pool
      // that was stopped later.
      if (!m_started.get()) {
        try {
          // The code after this branch dereferences m_cp, so the manager's create call must leave
          // it set.
          if (m_cp == null) {
            // create pool
            m_mgr =
                UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager();
            if (m_mgr.isJmxEnabled()) {
              if (m_mgrMBean == null) {
                m_mgrMBean =
                    UniversalConnectionPoolManagerMBeanImpl.getUniversalConnectionPoolManagerMBean();
              }
              m_mgrMBean.createConnectionPool(this);
            } else {
              m_mgr.createConnectionPool(this);
            }

            logger.fine("Connection pool instance is created");
          }

          // An existing pool is started only from a stopped or failed lifecycle state; any other
          // state is left alone.
          if (m_cp.isLifecycleStopped() || m_cp.isLifecycleFailed()) {
            m_cp.start();
          }

          logger.fine("connection pool is started");
        } catch (UniversalConnectionPoolException e) {
          // failure on starting
          if (UCPErrorHandler.getVendorCode(UCPErrorHandler.UCP_COMMON_UPC_WRONG_SQL) == e.
            getErrorCode()) {
            UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_INVALID_VALIDATION_SQL,
              e.getCause());
          } else {
            UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_CANNOT_START_POOL, e);
          }
        } catch (Exception e) {
          UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_CANNOT_START_POOL, e);
        }
        // Reached only when no exception escaped the try block above.
        m_started.set(true);
      }
    }
  }

  /**
   * 创建默认属性执行的连接池。
   */
  protected void createPoolWithDefaultProperties() throws SQLException {
    try {
      // Chooses among four pool variants. The class-name prefix test picks the pool type used for
      // the driver package, and m_isDriverFactory picks a DataSource adapter or a Driver adapter.
      if (m_connectionFactoryClassName != null &&
          m_connectionFactoryClassName.startsWith("oracle.jdbc")) {
        if (!m_isDriverFactory) {
          OracleDataSourceConnectionFactoryAdapter ocfa =
            new OracleDataSourceConnectionFactoryAdapter(
              (DataSource) m_connectionFactory);
          m_cp = new OracleConnectionConnectionPool(ocfa);
          // The pool takes the adapter in its constructor, so the adapter can be linked back to
          // the pool only afterwards; both directions are wired before the method returns.
          ocfa.setUniversalConnectionPool(m_cp);
        } else {
          // using Driver
          OracleDriverConnectionFactoryAdapter odcfa =
            new OracleDriverConnectionFactoryAdapter(
              (Driver) m_connectionFactory, m_url,
              m_connectionFactoryProperties);
          // Driver adapters get the URL and the factory properties map, because java.sql.Driver
          // connects with a URL plus Properties. This is why initConnectionFactory copies user,
          // password and similar values into that map for Driver factories.
          m_cp = new OracleConnectionConnectionPool(odcfa);
          odcfa.setUniversalConnectionPool(m_cp);
        }
      } else {
        if (!m_isDriverFactory) {
          // creating connection pool when connection factory is provided
          DataSourceConnectionFactoryAdapter cfa =
            new DataSourceConnectionFactoryAdapter(
              (DataSource) m_connectionFactory);
          // Generic pool for factory classes outside the driver package, fed by a plain DataSource
          // adapter.
          m_cp = new ConnectionConnectionPool(cfa);
          cfa.setUniversalConnectionPool(m_cp);
        } else {
          // creating connection pool when connection factory is provided
          // using Driver
          DriverConnectionFactoryAdapter dcfa =
            new DriverConnectionFactoryAdapter((Driver) m_connectionFactory,
              m_url, m_connectionFactoryProperties);
          m_cp = new ConnectionConnectionPool(dcfa);
          dcfa.setUniversalConnectionPool(m_cp);
        }
      }
      assert m_cp != null;
      logger.fine("Connection pool instance is created with default properties");
    } catch (Exception e) {
      UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_CANNOT_BUILD_POOL, e);
    }
  }

  /**
   *  形成此PoolDataSource实现类参数配置的UCP底层JDBC池的实例。
   *  
   *  @return 返回UniversalConnectionPool
   */
  public UniversalConnectionPool createUniversalConnectionPool() throws SQLException {
    // Shares the m_started monitor with startPool, so creation and starting never interleave.
    synchronized (m_started) {
      // Creation runs only while m_created is false; later calls return the existing pool
      // unchanged.
      if (!(m_created.get())) {
        try {
          // create connection factory
          initConnectionFactory();
          // create CP with default JDBC connection factory
          createPoolWithDefaultProperties();
          assert m_cp != null;
          // Set before the replay below so that each AutoProperty.set takes the forwarding path
          // and calls onSet on the new pool and factory. If it were set later, the loop would only
          // re-store values the pool never receives.
          m_created.set(true);
          // name it
          if ((m_connectionPoolName != null) &&
              (!m_connectionPoolName.equals(""))) {
            // A null or empty name is skipped, leaving whatever name the pool gives itself.
            m_cp.setName(m_connectionPoolName);
          }

          // configuring CP based on set properties
          for (AutoProperty param : m_autoProperties) {
            param.set();
          }
          // The ONS string is applied only to pools built for the driver-package prefix, which are
          // cast to the pool subtype that accepts it. For other factory classes the stored value
          // is kept but never applied here.
          synchronized (m_onsConfigurationStringLocker) {
            if (m_connectionFactoryClassName != null &&
                m_connectionFactoryClassName.startsWith("oracle.jdbc")) {
              // construct FCF shared object
              ((OracleJDBCConnectionPool) m_cp).setONSConfiguration(m_onsConfigurationString);

            }
          }
          logger.finest("connection pool is configured");
          assert m_cp != null;
          // The default borrow credentials are fixed from the user and password current at this
          // point.
          m_cp.setConnectionRetrievalInfo(new JDBCConnectionRetrievalInfo(m_user,
              m_password));
        } catch (Exception exc) {
          // Clears the pool reference and the created flag so callers do not get a half-configured
          // pool and a later call creates it again. Any failure is reported as code 22 wrapping the
          // cause.
          m_cp = null;
          m_created.set(false);
          UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_INVALID_POOL_CONFIGURATION,
            exc);
        }
      }
    }
    return m_cp;
  }

  /**
   *  形成一个实现JDBCUniversalConnectionPoolMBean接口的类的实例，用于管理池操作和检索池统计信息。
   *  
   * @return JDBCUniversalConnectionPoolMBean
   */
  public UniversalConnectionPoolMBean createUniversalConnectionPoolMBean() throws SQLException {
    JDBCUniversalConnectionPoolMBeanImpl poolMBean = null;
    try {
      assert m_cp != null;
      // Expects the pool to exist already, as the assert states; exceptions from building the
      // MBean are rewrapped under the cannot-build code.
      poolMBean = new JDBCUniversalConnectionPoolMBeanImpl(m_cp);
      logger.fine("JDBC PoolMBean created");
    } catch (Exception exc) {
      UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_CANNOT_BUILD_POOL, exc);
    }
    return poolMBean;
  }

  /**
   * 尝试使用其默认属性建立与数据库的连接。
   * @return Connection
   */
  public Connection getConnection() throws SQLException {
    // Uses the stored defaults, which setConnectionFactoryProperties may have filled from the
    // user, username and password entries.
    return getConnection(m_user, m_password);
  }

  /**
   * 尝试使用给定的凭据和其默认属性建立与数据库的连接。
   * @param  username 正在尝试连接的用户的名字
   * @param  password 用户正在尝试连接的用户的密码
   * @return          Connection
   */
  public Connection getConnection(String username,
                                  String password) throws SQLException {
    return getConnection(username, password, null);
  }

  /**
   * 尝试使用连接标签创建具有其默认属性的数据库的连接。
   * @param  labels 用于请求所需质量连接的连接标签
   * @return        Connection
   */
  public Connection getConnection(Properties labels) throws SQLException {
    return getConnection(m_user, m_password, labels);
  }

  /**
   * 尝试使用具有指定属性的连接标签创建到数据库的连接。
   * @param  username 用于正在尝试连接的用户的名字
   * @param  password 用于正在尝试连接的用户的密码
   * @param  labels   用于请求所需质量连接的连接标签
   * @return          Connection
   */
  public Connection getConnection(String username, String password,
                                  Properties labels) throws SQLException {
    // to start underlying connectionPool
    startPool();
    // startPool above creates and starts the pool lazily, so every getConnection overload builds
    // the pool on first use.
    Connection conn = null;
    try {
      // obtain connection
      JDBCConnectionRetrievalInfo cri =
        new JDBCConnectionRetrievalInfo(username, password, labels);
      // The retrieval info carries the caller's credentials and labels. The pool returns a pooled
      // wrapper, which reaches the caller only through a proxy tied to m_cp.
      JDBCUniversalPooledConnection jdbcPooledConnection =
        (JDBCUniversalPooledConnection) (m_cp.borrowConnection(cri));
      // create proxy
      conn =
          (Connection) ConnectionProxyFactory.createConnectionProxy(m_cp, jdbcPooledConnection);

    } catch (NoAvailableConnectionsException e) {
      // Running out of connections gets its own code, so callers can tell it apart from other
      // borrow failures.
      UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_NO_AVAIL_CONN_ERROR, e);
    } catch (UniversalConnectionPoolException e) {
      UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_CANNOT_GET_CONNECTION,
        e);
    }
    return conn;
  }

  /**
   * 不支持，始终返回null。
   * @return java.io.PrintWriter
   */
  public PrintWriter getLogWriter() throws SQLException {
    // not supported
    return null;
  }

  public void setLogWriter(PrintWriter out) throws SQLException {
    // not supported
  }

  /**
   * 设置登录超时。此实现不支持该设置，为无操作。
   * @param seconds 超时时间（以秒为单位）
   */
  public void setLoginTimeout(int seconds) throws SQLException {
    // not supported
  }

  /**
   * 获取登录超时。此实现不支持该设置，始终返回0。
   * @return 返回超时时间
   */
  public int getLoginTimeout() throws SQLException {
    // not supported
    return 0;
  }

  public String getUser() {
    synchronized (m_userLocker) {
      return m_user;
    }
  }

  public void setUser(String user) throws SQLException {
    logger.log(Level.FINEST, "user: {0}", user);
    // Before creation only the field changes. After creation the factory receives the name under
    // both "user" and "userName", leniently, so whichever setter the factory class has is used and
    // the other is ignored; the field changes only if neither call throws.
    synchronized (m_userLocker) {
      if (m_created.get()) {
        try {
          setProperty(m_connectionFactory, "user", user, true, true);
          setProperty(m_connectionFactory, "userName", user, true, true);
        } catch (Exception e) {
          UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_CANNOT_SET_USER,
            e);
        }
      }
      m_user = user;
    }
  }

  public String getPassword() {
    synchronized (m_passwordLocker) {
      return m_password;
    }
  }

  public void setPassword(String password) throws SQLException {
    // Same pattern as setUser with a single property name, and the value is never logged.
    synchronized (m_passwordLocker) {
      if (m_created.get()) {
        try {
          assert (m_connectionFactory != null);
          setProperty(m_connectionFactory, "password", password, true, true);
        } catch (Exception e) {
          UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_CANNOT_SET_PWD,
            e);
        }
      }
      m_password = password;
    }
  }

  public String getURL() {
    synchronized (m_urlLocker) {
      return m_url;
    }
  }

  public void setURL(String url) throws SQLException {
    logger.log(Level.FINEST, "URL: {0}", url);
    synchronized (m_urlLocker) {
      if (m_created.get()) {
        try {
          // The new URL goes to the factory first, then the pool is refreshed so its connections
          // pick it up.
          setURLProperties(url);
          // refresh pool with the new URL; on failure restore the old one
          try {
            m_cp.refresh();
          } catch (Exception e) {
            // Rollback: the factory gets the previous m_url back, the pool is stopped and started
            // again, and an invalid-configuration error is raised.
            setURLProperties(m_url);
            m_cp.stop();
            m_cp.start();
            UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_INVALID_POOL_CONFIGURATION,
              e);
          }
        } catch (Exception e) {
          // Any exception that escapes the block above, including one raised during the rollback,
          // is rewrapped here under the cannot-set-URL code.
          UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_CANNOT_SET_URL,
            e);
        }
      }
      // The field changes only when nothing escaped, so after a failed refresh m_url still holds
      // the old URL.
      m_url = url;
    }
  }


  public void setServerName(String serverName) throws SQLException {
    logger.log(Level.FINEST, "Server Name: {0}", serverName);
    synchronized (m_serverNameLocker) {
      if (m_created.get()) {
        try {
          setProperty(m_connectionFactory, "serverName", serverName, true,
              true);
        } catch (Exception e) {
          UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_CANNOT_SET_DATABASE_SERVER_NAME,
            e);
        }
      }
      m_serverName = serverName;
    }
  }

  public String getServerName() {
    synchronized (m_serverNameLocker) {
      return m_serverName;
    }
  }

  /**
   * Same store-or-forward pattern as the other plain settings. The int is passed boxed, and
   * setProperty hands non-String values to the setter unchanged, relying on reflection to unbox
   * them.
   */
  public void setPortNumber(int portNumber) throws SQLException {
    logger.log(Level.FINEST, "Port Number: {0}", portNumber);
    synchronized (m_portNumberLocker) {
      if (m_created.get()) {
        try {
          setProperty(m_connectionFactory, "portNumber", portNumber, true,
              true);
        } catch (Exception e) {
          UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_CANNOT_SET_DATABASE_PORTNUMBER,
            e);
        }
      }
      m_portNumber = portNumber;
    }
  }

  public int getPortNumber() {
    synchronized (m_portNumberLocker) {
      return m_portNumber;
    }
  }

  public void setDatabaseName(String databaseName) throws SQLException {
    logger.log(Level.FINEST, "Database Name : {0}", databaseName);
    synchronized (m_databaseNameLocker) {
      if (m_created.get()) {
        try {
          setProperty(m_connectionFactory, "databaseName", databaseName, true,
              true);
        } catch (Exception e) {
          UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_CANNOT_SET_DATABASE_NAME,
            e);
        }
      }
      m_databaseName = databaseName;
    }
  }

  public String getDatabaseName() {
    synchronized (m_databaseNameLocker) {
      return m_databaseName;
    }
  }

  public void setDataSourceName(String dataSourceName) throws SQLException {
    logger.log(Level.FINEST, "DataSourceName : {0}", dataSourceName);
    // The AutoProperty forwards the value to the factory only once the pool has been created;
    // before that it only stores it.
    m_dataSourceName.set(dataSourceName);
  }

  public String getDataSourceName() {
    return m_dataSourceName.get();
  }

  public void setDescription(String description) throws SQLException {
    logger.log(Level.FINEST, "Description : {0}", description);
    m_description.set(description);
  }

  public String getDescription() {
    return m_description.get();
  }

  public void setNetworkProtocol(String networkProtocol) throws SQLException {
    logger.log(Level.FINEST, "networkProtocol : {0}", networkProtocol);
    m_networkProtocol.set(networkProtocol);
  }

  public String getNetworkProtocol() {
    return m_networkProtocol.get();
  }

  public void setRoleName(String roleName) throws SQLException {
    logger.log(Level.FINEST, "RoleName : {0}", roleName);
    synchronized (m_roleNameLocker) {
      if (m_created.get()) {
        try {
          setProperty(m_connectionFactory, "roleName", roleName, true, true);
        } catch (Exception e) {
          UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_CANNOT_SET_DATASOURCE_ROLENAME,
            e);
        }
      }
      m_roleName = roleName;
    }
  }

  public String getRoleName() {
    synchronized (m_roleNameLocker) {
      return m_roleName;
    }
  }

  public void setInitialPoolSize(int initialPoolSize) throws SQLException {
    logger.log(Level.FINEST, "initialPoolSize: {0}", initialPoolSize);
    // The pool-size, timeout and reuse setters below all follow the AutoProperty path: the value
    // is stored before creation and forwarded to m_cp afterwards, and the getters read it back
    // from the pool.
    m_initialPoolSize.set(Integer.valueOf(initialPoolSize));
  }

  public int getInitialPoolSize() {
    return m_initialPoolSize.get().intValue();

  }

  public void setMinPoolSize(int minPoolSize) throws SQLException {
    logger.log(Level.FINEST, "minPoolSize: {0}", minPoolSize);
    m_minPoolSize.set(Integer.valueOf(minPoolSize));

  }

  public int getMinPoolSize() {
    return m_minPoolSize.get().intValue();
  }

  public void setMaxPoolSize(int maxPoolSize) throws SQLException {
    logger.log(Level.FINEST, "maxPoolSize: {0}", maxPoolSize);
    m_maxPoolSize.set(Integer.valueOf(maxPoolSize));
  }

  public int getMaxPoolSize() {
    return m_maxPoolSize.get().intValue();
  }

  public void setInactiveConnectionTimeout(int inactivityTimeout) throws SQLException {
    logger.log(Level.FINEST, "inactivityTimeout: {0}", inactivityTimeout);  
     // The idle-time alias setMaxIdleTime also lands here.
     m_inactiveConnectionTimeout.set(Integer.valueOf(inactivityTimeout));
  }

  public int getInactiveConnectionTimeout() {
    return m_inactiveConnectionTimeout.get().intValue();
  }

  public void setConnectionWaitTimeout(int waitTimeout) throws SQLException {
    logger.log(Level.FINEST, "waitTimeout: {0}", waitTimeout);
    m_connectionWaitTimeout.set(Integer.valueOf(waitTimeout));
  }

  public int getConnectionWaitTimeout() {
    return m_connectionWaitTimeout.get().intValue();
  }

  public void setTimeToLiveConnectionTimeout(int timeToLiveConnectionTimeout) throws SQLException {
    logger.log(Level.FINEST, "timeToLiveConnectionTimeout: {0}", timeToLiveConnectionTimeout);
    m_timeToLiveConnectionTimeout.set(Integer.valueOf(timeToLiveConnectionTimeout));
  }

  public int getTimeToLiveConnectionTimeout() {
    return m_timeToLiveConnectionTimeout.get().intValue();
  }

  public int getAbandonedConnectionTimeout() {
    return m_abandonedConnectionTimeout.get().intValue();
  }

  public void setAbandonedConnectionTimeout(int abandonedConnectionTimeout) throws SQLException {
    logger.log(Level.FINEST, "abandonedConnectionTimeout: {0}", abandonedConnectionTimeout);
    m_abandonedConnectionTimeout.set(Integer.valueOf(abandonedConnectionTimeout));
  }

  public void setTimeoutCheckInterval(int timeInterval) throws SQLException {
    logger.log(Level.FINEST, "timeInterval: {0}", timeInterval);
    // Also reached through the setPropertyCycle alias.
    m_timeoutCheckInterval.set(Integer.valueOf(timeInterval));
  }

  public int getTimeoutCheckInterval() {
    return m_timeoutCheckInterval.get().intValue();
  }

  public void setFastConnectionFailoverEnabled(boolean failoverEnabled) throws SQLException {
    logger.log(Level.FINEST, "failoverEnabled: {0}", failoverEnabled);
    // Stored as a Boolean; getReference records it only when true.
    m_fastConnectionFailoverEnabled.set(Boolean.valueOf(failoverEnabled));
  }

  public boolean getFastConnectionFailoverEnabled() {
    return m_fastConnectionFailoverEnabled.get().booleanValue();
  }

  public void setMaxStatements(int maxStatements) throws SQLException {
    logger.log(Level.FINEST, "maxStatements: {0}", maxStatements);
    // Negative values are refused by the AutoProperty's isValid before anything is stored.
    m_maxStatements.set(Integer.valueOf(maxStatements));
  }

  public int getMaxStatements() {
    return m_maxStatements.get().intValue();
  }

  public String getConnectionFactoryClassName() {
    synchronized (m_connectionFactoryClassName) {
      return m_connectionFactoryClassName;
    }
  }

  public void setConnectionFactoryClassName(String factoryClassName) throws SQLException {
    // Only records the name. The class is loaded and instantiated in initConnectionFactory during
    // pool creation, so changing the name afterwards does not affect the existing factory.
    logger.log(Level.FINEST, "factoryClassName: {0}", factoryClassName);
    // can't be null, it is also used as a lock
    if (factoryClassName == null) {
      UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_INVALID_POOL_CONFIGURATION, null);
    }
    synchronized (m_connectionFactoryClassName) {
      m_connectionFactoryClassName = factoryClassName;
    }
  }

  /**
   * Alias: the same AutoProperty as the inactive connection timeout backs both names.
   */
  public void setMaxIdleTime(int idleTime) throws SQLException {
    setInactiveConnectionTimeout(idleTime);
  }

  public int getMaxIdleTime() {
    return getInactiveConnectionTimeout();
  }

  /**
   * Alias for the timeout check interval.
   */
  public void setPropertyCycle(int propertyCycle) throws SQLException {
    setTimeoutCheckInterval(propertyCycle);
  }

  public int getPropertyCycle() {
    return getTimeoutCheckInterval();
  }

  public void setConnectionPoolName(String connectionPoolName) throws SQLException {
    logger.log(Level.FINEST, "connectionPoolName: {0}", connectionPoolName);
    synchronized (m_started) {
      // Renaming a created pool first updates the manager's id for it and only then the pool's own
      // name. A null or empty name is stored without touching the pool.
      if ((connectionPoolName != null) && (!connectionPoolName.equals("")) &&
          m_created.get()) {
        try {
          UniversalConnectionPoolManagerHelper umh =
            new UniversalConnectionPoolManagerHelper(m_cp);
          umh.setManagerPoolID(connectionPoolName);
        } catch (UniversalConnectionPoolException e) {
          UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_CANNOT_SET_NAME,
            e);
        }

        m_cp.setName(connectionPoolName);
      }
      m_connectionPoolName = connectionPoolName;
    }
  }

  public String getConnectionPoolName() {
    synchronized (m_started) {
      // After creation the name is read from the pool, which got the stored name at creation only
      // if it was non-empty.
      return (m_created.get()) ? m_cp.getName() : m_connectionPoolName;
    }
  }

  public void setValidateConnectionOnBorrow(boolean validateConnectionOnBorrow) throws SQLException {
    logger.log(Level.FINEST, "validateConnectionOnBorrow: {0}", validateConnectionOnBorrow);

    m_validateConnectionOnBorrow.set(Boolean.valueOf(validateConnectionOnBorrow));
  }

  public boolean getValidateConnectionOnBorrow() {
    return m_validateConnectionOnBorrow.get().booleanValue();
  }

  public void setSQLForValidateConnection(String SQLString) throws SQLException {
    logger.log(Level.FINEST, "SQLForValidateConnection: {0}", SQLString);
    // The empty string is rejected while null passes, so null is the way to clear the validation
    // SQL.
    if ((SQLString != null) && (SQLString.equals(""))) {
      UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_INVALID_POOL_CONFIGURATION, null);
    }
    m_SQLForValidateConnection.set(SQLString);
  }

  public String getSQLForValidateConnection() {
    return m_SQLForValidateConnection.get();
  }

  public int getConnectionHarvestTriggerCount() {
    return m_connectionHarvestTriggerCount.get().intValue();
  }

  public void setConnectionHarvestTriggerCount(int connectionHarvestTriggerCount) throws SQLException {
    logger.log(Level.FINEST, "connectionHarvestTriggerCount: {0}", connectionHarvestTriggerCount);
    m_connectionHarvestTriggerCount.set(Integer.valueOf(connectionHarvestTriggerCount));
  }

  public int getConnectionHarvestMaxCount() {
    return m_connectionHarvestMaxCount.get().intValue();
  }

  public void setConnectionHarvestMaxCount(int connectionHarvestMaxCount) throws SQLException {
    logger.log(Level.FINEST, "connectionHarvestMaxCount: {0}", connectionHarvestMaxCount);
    m_connectionHarvestMaxCount.set(Integer.valueOf(connectionHarvestMaxCount));
  }
  public long getMaxConnectionReuseTime() {
    return m_maxConnectionReuseTime.get().longValue();
  }

  public void setMaxConnectionReuseTime(long maxConnectionReuseTime) throws SQLException {
    logger.log(Level.FINEST, "maxConnectionReuseTime: {0}", maxConnectionReuseTime);
    m_maxConnectionReuseTime.set(Long.valueOf(maxConnectionReuseTime));
  }

  public int getMaxConnectionReuseCount() {
    return m_maxConnectionReuseCount.get().intValue();
  }

  public void setMaxConnectionReuseCount(int maxConnectionReuseCount) throws SQLException {
    logger.log(Level.FINEST, "maxConnectionReuseCount: {0}", maxConnectionReuseCount);
    m_maxConnectionReuseCount.set(Integer.valueOf(maxConnectionReuseCount));
  }

  public int getAvailableConnectionsCount() {
    // Returns 0 before any pool exists instead of failing; the borrowed count below works the same
    // way.
    if (m_cp == null) {
      return 0;
    } else {
      return m_cp.getAvailableConnectionsCount();
    }
  }

  public int getBorrowedConnectionsCount() {
    if (m_cp == null) {
      return 0;
    } else {
      return m_cp.getBorrowedConnectionsCount();
    }
  }

  public String getONSConfiguration() throws SQLException {
    synchronized (m_onsConfigurationStringLocker) {
      // After creation the live value is read from the pool, which must be the subtype that
      // supports ONS configuration; before creation the stored string is returned.
      if (m_created.get()) {
        if (!(m_cp instanceof OracleJDBCConnectionPool)) {
          UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_POOL_ONS_CONFIG_ERROR,
            null);
        }
        try {
          return ((OracleJDBCConnectionPool) m_cp).getONSConfiguration();
        } catch (UniversalConnectionPoolException e) {
          UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_POOL_ONS_CONFIG_ERROR,
            e);
          return null;
        }
      }
      return m_onsConfigurationString;
    }
  }

  public void setONSConfiguration(String onsConfigStr) throws SQLException {
    // The configuration string reaches the log only through the masking helper.
    logger.log(Level.FINEST, "onsConfigStr: {0}",
               Util.maskONSConfigurationString(onsConfigStr));

    synchronized (m_onsConfigurationStringLocker) {
      // After creation the pool is updated first, and the field changes only if that call did not
      // throw.
      if (m_created.get()) {
        // construct FCF shared object
        if (!(m_cp instanceof OracleJDBCConnectionPool)) {
          UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_POOL_ONS_CONFIG_ERROR,
            null);
        }
        try {
          ((OracleJDBCConnectionPool) m_cp).setONSConfiguration(onsConfigStr);
        } catch (UniversalConnectionPoolException e) {
          UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_POOL_ONS_CONFIG_ERROR,
            e);
        }
      }

      m_onsConfigurationString = onsConfigStr;
    }
  }

  public void registerConnectionLabelingCallback(ConnectionLabelingCallback cbk) throws SQLException {
    logger.finest("connection labeling callback registered");
    // Null is refused here with NullPointerException; clearing goes through the remove method
    // instead.
    if (cbk == null) {
      throw new NullPointerException("callback has to be non-null");
    }

    m_connectionLabelingCallback.set(cbk);
  }

  public void removeConnectionLabelingCallback() throws SQLException {
    logger.finest("connection labeling callback removed");
    // Stores null; once the pool exists, the AutoPropertyX onSet turns that into a remove call on
    // the pool.
    m_connectionLabelingCallback.set(null);
  }

  public void registerConnectionAffinityCallback(ConnectionAffinityCallback cbk) throws SQLException {
    logger.finest("connection affinity callback registered");
    if (cbk == null) {
      throw new NullPointerException("callback has to be non-null");
    }

    // Same contract as the labeling registration above.
    m_connectionAffinityCallback.set(cbk);
  }

  public void removeConnectionAffinityCallback() throws SQLException {
    logger.finest("connection affinity callback removed");
    m_connectionAffinityCallback.set(null);
  }

  public JDBCConnectionPoolStatistics getStatistics() {
    // Null before the pool exists. After that, a fresh statistics view over m_cp is built on each
    // call, of the kind matching the pool type.
    if (m_cp == null) {
      return null;
    } else {
      if (m_cp instanceof OracleJDBCConnectionPool) {
        return new OracleJDBCConnectionPoolStatisticsImpl((OracleJDBCConnectionPool) m_cp);
      } else {
        return new JDBCConnectionPoolStatisticsImpl(m_cp);
      }
    }
  }

  public Properties getConnectionProperties() {
    synchronized (m_connectionPropertiesLocker) {
      // Returns the internal Properties object itself. Changes made through it bypass the lock and
      // are not forwarded to the factory.
      return m_connectionProperties;
    }
  }

  public String getConnectionProperty(String propertyName) {
    synchronized (m_connectionPropertiesLocker) {
      return m_connectionProperties.getProperty(propertyName);
    }
  }

  public void setConnectionProperty(String name, String value) throws SQLException {
    // The value is masked in the log when the name is "password", compared ignoring case.
    Object loggedValue = ("password".equalsIgnoreCase(name)) ? "*****" : value;
    logger.log(Level.FINEST, "name: {0}, value: {1}", new Object[] {name, loggedValue});
    // Null or empty values throw IllegalArgumentException rather than SQLException.
    if ((value == null) || (value.equals(""))) {
      throw new IllegalArgumentException();
    }
    Properties connProps = new Properties();
    connProps.setProperty(name, value);
    setConnectionProperties(connProps);
  }

  public void setConnectionProperties(Properties connectionProperties) throws SQLException {
    // only the names are logged, values may hold secrets
    logger.log(Level.FINEST, "ConnectionProperties: {0}", connectionProperties.keySet());
    synchronized (m_connectionPropertiesLocker) {
      // An empty map is refused. A non-empty map is merged into the stored set rather than
      // replacing it, so no entry can be dropped through this method.
      if (connectionProperties.size() <= 0) {
        throw new IllegalArgumentException();
      }
      for (Map.Entry<Object, Object> prop : connectionProperties.entrySet()) {
        // Keys and values are cast to String, so a Properties holding other types throws
        // ClassCastException.
        m_connectionProperties.setProperty((String)prop.getKey(), (String)prop.getValue());
      }
      // After creation, and only for factory class names with the pool-package prefix, the whole
      // merged set is pushed as one connectionProperties bean property. The push is strict, so a
      // factory lacking that property raises an error.
      if (m_created.get() &&
          m_connectionFactoryClassName != null &&
          m_connectionFactoryClassName.startsWith("oracle.jdbc.pool")) {
        try {
          // case sensitive and strict
          setProperty(m_connectionFactory, "connectionProperties", m_connectionProperties, true, false);
        } catch(Exception e) {
          UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_CANNOT_SET_CONNECTION_PROPERTIES, e);
        }
      }
    }
  }

  public Properties getConnectionFactoryProperties() {
    synchronized (m_connectionFactoryPropertiesLocker) {
      // As with connection properties, this returns the live internal map rather than a copy.
      return m_connectionFactoryProperties;
    }
  }

  public String getConnectionFactoryProperty(String propertyName) {
    synchronized (m_connectionFactoryPropertiesLocker) {
      return m_connectionFactoryProperties.getProperty(propertyName);
    }
  }

  public void setConnectionFactoryProperty(String name, String value) throws SQLException {
    // Same validation and masking as setConnectionProperty, routed to the factory properties.
    Object loggedValue = ("password".equalsIgnoreCase(name)) ? "*****" : value;
    logger.log(Level.FINEST, "name: {0}, value: {1}", new Object[] {name, loggedValue});
    if ((value == null) || (value.equals(""))) {
      throw new IllegalArgumentException();
    }
    Properties connFactoryProps = new Properties();
    connFactoryProps.setProperty(name, value);
    setConnectionFactoryProperties(connFactoryProps);
  }

  /**
   * 设置此PoolDataSource实例的连接工厂属性。 这些属性用于底层连接工厂。
   * @param factoryProperties   值应与不同连接工厂的值一致。例如，这些属性可能包括：“用户”，“密码”，“角色名称”，“ createDatabase”，“ dbName”，“ connectionAttributes”，“ databaseName”，“ portNumber”，“ serverName”等。
   */
  public void setConnectionFactoryProperties(Properties factoryProperties) throws SQLException {
    // only the names are logged, values may hold secrets
    logger.log(Level.FINEST, "factoryProperties: {0}", factoryProperties.keySet());
    synchronized (m_connectionFactoryPropertiesLocker) {
      if (factoryProperties.size() <= 0) {
        throw new IllegalArgumentException();
      }
      for (Map.Entry<Object, Object> prop : factoryProperties.entrySet()) {
        String name = (String)prop.getKey();
        String value = (String)prop.getValue();
        // Each entry is forwarded before it is stored. If one forward fails, earlier entries are
        // already stored and applied, while the failing one and those after it are not. Driver
        // factories are skipped because the Driver adapter holds this very map, which it received
        // at pool creation.
        if (m_created.get()) {
          if (!m_isDriverFactory) {
            try {
              setProperty(m_connectionFactory, name, value, true, false);
            } catch(Exception e) {
              UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_CANNOT_SET_CONN_FACTORY_PROPERTIES, e);
            }
          }
        }
        m_connectionFactoryProperties.setProperty(name, value);
      }
    }

    // The following properties have to be extracted from connection
    // factory properties
    synchronized (m_userLocker) {
      // Backfill: only fields that are still empty get filled, so values from the explicit setters
      // win. Example: with m_user null and the map {username=app}, the "user" lookup returns null,
      // then "username" gives "app".
      if (m_user == null || m_user.equals("")) {
        m_user = m_connectionFactoryProperties.getProperty("user");
        if (m_user == null || m_user.equals("")) {
          m_user = m_connectionFactoryProperties.getProperty("username");
        }
      }
    }
    synchronized (m_passwordLocker) {
      if (m_password == null || m_password.equals("")) {
        // Same backfill for the password, read only from the "password" entry.
        m_password = m_connectionFactoryProperties.getProperty("password");
      }
    }
    synchronized (m_urlLocker) {
      if (m_url == null || m_url.equals("")) {
        // The URL is filled from a "url" entry, which the Driver adapter needs when it is built.
        m_url = m_connectionFactoryProperties.getProperty("url");
      }
    }
  }

  private void initConnectionFactory() throws SQLException {
    // create Connection factory
    try {
      synchronized (m_connectionFactoryClassName) {
        // The thread context class loader lets a factory class that is visible to the application,
        // but not to this library's loader, still be found. newInstance needs an accessible
        // no-argument constructor.
        ClassLoader clsLoader =
          Thread.currentThread().getContextClassLoader();
        m_connectionFactory =
            Class.forName(m_connectionFactoryClassName, true, clsLoader).newInstance();
        // Whether the instance is a java.sql.Driver decides the adapter type in
        // createPoolWithDefaultProperties and whether settings below are also copied into the
        // factory properties map.
        if (m_connectionFactory instanceof Driver) {
          m_isDriverFactory = true;
        } else {
          m_isDriverFactory = false;
        }
      }
      logger.finest("factory class created");

    } catch (Exception e) {
      UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_CANNOT_CREATE_FACTORY_CLASS,
        e);
    }

    // set connection factory properties
    // set user name and password
    try {
      synchronized (m_userLocker) {
        // setProperty is lenient here: a factory without a writable property of this name is
        // skipped, so trying both spellings is harmless. A null value still reaches a matching
        // setter.
        setProperty(m_connectionFactory, "user", m_user, true, true);
        setProperty(m_connectionFactory, "userName", m_user, true, true);
        if (m_isDriverFactory) {
          // A Driver receives its settings only through the properties map, so non-empty values
          // are copied there, overwriting any entry with the same name.
          if (m_user != null && !m_user.equals("")) {
            // only set if it is not null or empty
            synchronized(m_connectionFactoryPropertiesLocker) {
              m_connectionFactoryProperties.setProperty("user", m_user);
            }
          }
        }
      }
      logger.finest("user is set");

    } catch (Exception e) {
      UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_CANNOT_SET_USER,
        e);
    }

    try {
      synchronized (m_passwordLocker) {
        setProperty(m_connectionFactory, "password", m_password, true, true);
        if (m_isDriverFactory) {
          if (m_password != null && !m_password.equals("")) {
            // only set if it is not null or empty
            synchronized(m_connectionFactoryPropertiesLocker) {
              m_connectionFactoryProperties.setProperty("password", m_password);
            }
          }
        }
      }
      logger.finest("password is set");
    } catch (Exception e) {
      UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_CANNOT_SET_PWD,
        e);
    }
    // set URL info
    try {
      synchronized (m_urlLocker) {
        // setURLProperties pushes both URL spellings and, for one factory class suffix, a value
        // extracted from the URL.
        setURLProperties(m_url);
      }
      logger.finest("URL is set");
    } catch (Exception e) {
      UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_CANNOT_SET_URL,
        e);
    }
    // set database server name
    try {
      synchronized (m_serverNameLocker) {
        setProperty(m_connectionFactory, "serverName", m_serverName, true,
            true);
        if (m_isDriverFactory) {
          if (m_serverName != null && !m_serverName.equals("")) {
            // only set if it is not null or empty
            synchronized(m_connectionFactoryPropertiesLocker) {
              m_connectionFactoryProperties.setProperty("serverName", m_serverName);
            }
          }
        }
      }
      logger.finest("Database Server Name is set");
    } catch (Exception e) {
      UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_CANNOT_SET_DATABASE_SERVER_NAME,
        e);
    }

    // set database port
    try {
      synchronized (m_portNumberLocker) {
        setProperty(m_connectionFactory, "portNumber", m_portNumber, true,
            true);
        if (m_isDriverFactory) {
          // Zero counts as unset; a non-zero port is stored as its decimal string, so 5000 becomes
          // "5000".
          if (m_portNumber != 0) {
            // only set if it is not zero
            synchronized(m_connectionFactoryPropertiesLocker) {
              m_connectionFactoryProperties.setProperty("portNumber", "" + m_portNumber);
            }
          }
        }
      }
      logger.finest("Port Number is set");
    } catch (Exception e) {
      UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_CANNOT_SET_DATABASE_PORTNUMBER,
        e);
    }
    // set database name
    try {
      synchronized (m_databaseNameLocker) {
        setProperty(m_connectionFactory, "databaseName", m_databaseName, true,
            true);
        if (m_isDriverFactory) {
          if (m_databaseName != null && !m_databaseName.equals("")) {
            // only set if it is not null or empty
            synchronized(m_connectionFactoryPropertiesLocker) {
              m_connectionFactoryProperties.setProperty("databaseName", m_databaseName);
            }
          }
        }
      }
      logger.finest("Database name is set");
    } catch (Exception e) {
      UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_CANNOT_SET_DATABASE_NAME,
        e);
    }

    // set datasource name
    m_dataSourceName.set();
    logger.finest("DataSource name is set");

    // set datasource description
    m_description.set();
    logger.finest("DataSource description is set");

    // set datasource network protocol
    synchronized (m_networkProtocol) {
      // These AutoProperty set calls, like those for dataSourceName and description just above,
      // run while m_created is still false. They only re-store their values; the actual push to
      // the factory happens in the replay loop of createUniversalConnectionPool. Locking the
      // AutoProperty keeps the store and the copy below consistent with its synchronized set and
      // get.
      m_networkProtocol.set();
      if (m_isDriverFactory) {
        if (m_networkProtocol.get() != null &&
            !m_networkProtocol.get().equals("")) {
          // only set if it is not null or empty
          synchronized(m_connectionFactoryPropertiesLocker) {
            try {
              m_connectionFactoryProperties.setProperty("networkProtocol", m_networkProtocol.get());
            } catch (Exception e) {
              UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_CANNOT_SET_DATASOURCE_NETWORKPROTOCOL, e);
            }
          }
        }
      }
    }
    logger.finest("DataSource network protocol is set");

    // set datasource role name
    try {
      synchronized (m_roleNameLocker) {
        setProperty(m_connectionFactory, "roleName", m_roleName, true, true);
        if (m_isDriverFactory) {
          if (m_roleName != null && !m_roleName.equals("")) {
            // only set if it is not null or empty
            synchronized(m_connectionFactoryPropertiesLocker) {
              m_connectionFactoryProperties.setProperty("roleName", m_roleName);
            }
          }
        }
      }
      logger.finest("DataSource role name is set");
    } catch (Exception e) {
      UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_CANNOT_SET_DATASOURCE_ROLENAME,
        e);
    }
    // Applied only for the pool-package prefix and a non-empty set, and strictly. Otherwise the
    // connection properties are kept but not given to the factory.
    if (m_connectionFactoryClassName != null && m_connectionFactoryClassName.startsWith("oracle.jdbc.pool") &&
        m_connectionProperties.size() > 0) {
      try {
        synchronized(m_connectionPropertiesLocker) {
          setProperty(m_connectionFactory, "connectionProperties", m_connectionProperties, true, false);
        }
        logger.finest("Connection properties are set");
      } catch (Exception e) {
        UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_CANNOT_SET_CONNECTION_PROPERTIES, e);
      }
    }
    // Factory properties are applied last for DataSource factories, and strictly. A same-named
    // value set earlier, such as user, is overwritten by the entry here, and an unknown name
    // aborts creation.
    if (!m_isDriverFactory && m_connectionFactoryProperties.size() > 0) {
      synchronized (m_connectionFactoryPropertiesLocker) {
        for (Map.Entry<Object, Object> prop : m_connectionFactoryProperties.entrySet()) {
          try {
            setProperty(m_connectionFactory, (String)prop.getKey(), (String)prop.getValue(), true, false);
          } catch (Exception e) {
            UCPErrorHandler.throwSQLException(UCPErrorHandler.SQL_CANNOT_SET_CONN_FACTORY_PROPERTIES, e);
          }
        }
      }
    }
  }

  /**
   * Finds the first writable bean property whose name matches, exactly or ignoring case, and
   * invokes its setter. String values are converted to the setter's parameter type by toBasicType;
   * other values pass unchanged. Example: name "portNumber", value "5000" and an int setter give
   * Integer 5000. When lenient, a missing property is silently ignored; otherwise an
   * IllegalArgumentException lists the writable names examined.
   */
  private static void setProperty(Object object, String name, Object value,
                                  boolean caseSensitive,
                                  boolean lenient) throws IllegalArgumentException,
                                                          IntrospectionException,
                                                          IllegalAccessException,
                                                          InvocationTargetException {
    Object loggedValue = ("password".equalsIgnoreCase(name)) ? "*****" : value;
    logger.log(Level.FINEST, "property set: name={0}, value={1}, caseSensitive={2}, lenient={3}", new Object[] {name, loggedValue, caseSensitive, lenient});
    // Introspection runs on every call, and the descriptors come from the object's runtime class
    // rather than its declared type.
    Class type = object.getClass();
    PropertyDescriptor[] descriptors =
      Introspector.getBeanInfo(type).getPropertyDescriptors();
    List<String> names = new ArrayList<String>();
    for (int i = 0; i < descriptors.length; i++) {
      if (descriptors[i].getWriteMethod() != null) {
        if ((caseSensitive && descriptors[i].getName().equals(name)) ||
            (!caseSensitive &&
             descriptors[i].getName().equalsIgnoreCase(name))) {
          Method method = descriptors[i].getWriteMethod();
          // A bean write method takes one parameter, so only the first parameter type matters.
          Class paramType = method.getParameterTypes()[0];
          if (value instanceof String) {
            // A String bound for a setter whose parameter type toBasicType does not know, such as
            // Properties, makes that call throw.
            value = toBasicType(value.toString(), paramType.getName());
          }
          method.invoke(object, value);
          return;
        } else {
          // Names are collected only while no match has been found, so when nothing matched, the
          // message lists every writable property.
          names.add(descriptors[i].getName());
        }
      }
    }
    if (!lenient) {
      IllegalArgumentException iae =
        new IllegalArgumentException("No such property: " + name +
                                     ", existing writable properties are: " +
                                     names);
      logger.throwing(PoolDataSource.class.getName(), "setProperty", iae);
      throw iae;
    }
  }

  private void setSpecialProperty(String propertyName,
                                  String url) throws IllegalArgumentException,
                                                     IntrospectionException,
                                                     IllegalAccessException,
                                                     InvocationTargetException {
    if (url == null) {
      throw new NullPointerException("no url"); // should not happen
    }
    StringTokenizer tokens = new StringTokenizer(url, ";");
    String currToken;
    while (tokens.hasMoreTokens()) {
      currToken = tokens.nextToken();
      if (currToken.startsWith(propertyName + "=")) {
        setProperty(m_connectionFactory, propertyName, currToken.substring(currToken.indexOf("=") + 1),
                    true, true);
        return;
      }
    }
  }

  private void setURLProperties(String url) throws IllegalArgumentException,
                                                   IntrospectionException,
                                                   IllegalAccessException,
                                                   InvocationTargetException {
    // Both spellings are tried leniently, because bean property names are case sensitive and
    // factory classes differ in which one they expose.
    setProperty(m_connectionFactory, "url", url, true, true);
    setProperty(m_connectionFactory, "URL", url, true, true);
    // Only factory class names ending in the suffix tested here also get a property extracted from
    // the URL.
    if (m_connectionFactoryClassName != null &&
        m_connectionFactoryClassName.endsWith("ias.jdbcx.informix.InformixDataSource")) {
      setSpecialProperty("informixServer", url);
    }
  }

  public static final Object toBasicType(String value,
                                         final String type) {
    // Maps a string to the boxed type named by a class or primitive name. A null value gives null,
    // and a null or String type returns the text as is. Example: ("12", "int") gives Integer 12,
    // while ("x", "long") throws "Invalid long value".
    Object retVal = null;
    String eMsg = null;
    try {
      if (value == null)
        retVal = null;
      else if (type == null || type.equals("java.lang.String"))
        retVal = value;
      else if (type.equals("java.lang.Character") || type.equals("char")) {
        // A char needs exactly one character; "ab" or "" produce an error message instead of a
        // value.
        if (value.length() == 1)
          retVal = new Character(value.charAt(0));
        else
          eMsg = "Invalid Character value";
      } else if (type.equals("java.lang.Integer") || type.equals("int"))
        retVal = Integer.valueOf(value);
      else if (type.equals("java.lang.Float") || type.equals("float"))
        retVal = Float.valueOf(value);
      else if (type.equals("java.lang.Long") || type.equals("long"))
        retVal = Long.valueOf(value);
      else if (type.equals("java.lang.Double") || type.equals("double"))
        retVal = Double.valueOf(value);
      else if (type.equals("java.lang.Byte") || type.equals("byte"))
        retVal = Byte.valueOf(value);
      else if (type.equals("java.lang.Short") || type.equals("short"))
        retVal = Short.valueOf(value);
      else if (type.equals("java.lang.Boolean") || type.equals("boolean"))
        retVal = Boolean.valueOf(value);
      else
        eMsg = "Invalid attribute type" + type;
    } catch (NumberFormatException e) {
      // Reached from any failed numeric parse. Boolean.valueOf never throws: it maps anything
      // other than a case-insensitive "true" to false, so "yes" becomes false.
      eMsg = "Invalid " + type + " value";
    }
    // Unknown types and bad values both end here as an IllegalArgumentException, which is logged
    // before it is thrown.
    if (null != eMsg) {
      IllegalArgumentException e = new IllegalArgumentException(eMsg);
      logger.throwing(PoolDataSource.class.getName(), "toBasicType", e);
      throw e;
    }
    return retVal;
  }

  public Reference getReference() throws NamingException {
    // Names this class both as the object class and as its own factory, so a JNDI lookup leads
    // back to getObjectInstance. Null strings are left out, and getObjectInstance treats an absent
    // address as not set.
    Reference ref =
      new Reference(this.getClass().getName(), "oracle.repackaged.ucp.jdbc.PoolDataSourceImpl",
        null);
    synchronized (m_userLocker) {
      if (m_user != null) {
        ref.add(new StringRefAddr("user", m_user));
      }
    }
    synchronized (m_passwordLocker) {
      if (m_password != null) {
        ref.add(new StringRefAddr("password", m_password));
      }
    }
    synchronized (m_urlLocker) {
      if (m_url != null) {
        ref.add(new StringRefAddr("url", m_url));
      }
    }
    synchronized (m_serverNameLocker) {
      if (m_serverName != null) {
        ref.add(new StringRefAddr("serverName", m_serverName));
      }
    }
    synchronized (m_portNumberLocker) {
      // The port is always written, even when 0; restoring 0 leaves the default unchanged.
      ref.add(new StringRefAddr("portNumber", Integer.toString(m_portNumber)));
    }
    synchronized (m_databaseNameLocker) {
      if (m_databaseName != null) {
        ref.add(new StringRefAddr("databaseName", m_databaseName));
      }
    }
    // toString reads the stored value; checking get() first avoids a NullPointerException when
    // that value is null.
    if (m_dataSourceName.get() != null) {
      ref.add(new StringRefAddr("dataSourceName", m_dataSourceName.toString()));
    }
    if (m_description.get() != null) {
      ref.add(new StringRefAddr("description", m_description.toString()));
    }
    if (m_networkProtocol.get() != null) {
      ref.add(new StringRefAddr("networkProtocol", m_networkProtocol.toString()));
    }
    synchronized (m_roleNameLocker) {
      if (m_roleName != null) {
        ref.add(new StringRefAddr("roleName", m_roleName));
      }
    }

    if (m_connectionFactoryClassName != null) {
      ref.add(new StringRefAddr("connectionFactoryClassName",
                                m_connectionFactoryClassName));
    }
    // Properties.toString gives the "{k=v, ...}" form that getObjectInstance decodes.
    if (m_connectionProperties.size() > 0) {
      ref.add(new StringRefAddr("connectionProperties", m_connectionProperties.toString()));
    }
    if (m_connectionFactoryProperties.size() > 0) {
      ref.add(new StringRefAddr("connectionFactoryProperties", m_connectionFactoryProperties.toString()));
    }
    // Boolean flags are written only when true; on restore, the presence of the address sets the
    // flag, not its text.
    if (m_validateConnectionOnBorrow.get().booleanValue()) {
      ref.add(new StringRefAddr("validateConnectionOnBorrow", "true"));
    }

    synchronized (m_SQLForValidateConnection) {
      String str = m_SQLForValidateConnection.get();
      if (str != null) {
        ref.add(new StringRefAddr("sqlForValidateConnection", str));
      }
    }

    if (m_connectionPoolName != null) {
      ref.add(new StringRefAddr("connectionPoolName", m_connectionPoolName));
    }
    // Pool settings are always written, through toString, from their stored values: the last value
    // set on this object, not a read from the pool.
    ref.add(new StringRefAddr("initialPoolSize",
                              m_initialPoolSize.toString()));
    ref.add(new StringRefAddr("minPoolSize", m_minPoolSize.toString()));
    ref.add(new StringRefAddr("maxPoolSize", m_maxPoolSize.toString()));
    ref.add(new StringRefAddr("abandonedConnectionTimeout", m_abandonedConnectionTimeout.toString()));
    ref.add(new StringRefAddr("timeToLiveConnectionTimeout", m_timeToLiveConnectionTimeout.toString()));
    ref.add(new StringRefAddr("inactiveConnectionTimeout", m_inactiveConnectionTimeout.toString()));
    // Aliases carry the same values as their primary names; getObjectInstance reads only the
    // primary names.
    ref.add(new StringRefAddr("maxIdleTime", m_inactiveConnectionTimeout.toString()));
    ref.add(new StringRefAddr("timeoutCheckInterval", m_timeoutCheckInterval.toString()));
    ref.add(new StringRefAddr("propertyCycle", m_timeoutCheckInterval.toString()));
    ref.add(new StringRefAddr("maxStatements", m_maxStatements.toString()));
    ref.add(new StringRefAddr("connectionWaitTimeout", m_connectionWaitTimeout.toString()));
    ref.add(new StringRefAddr("maxConnectionReuseTime", m_maxConnectionReuseTime.toString()));
    ref.add(new StringRefAddr("maxConnectionReuseCount", m_maxConnectionReuseCount.toString()));
    ref.add(new StringRefAddr("connectionHarvestTriggerCount", m_connectionHarvestTriggerCount.toString()));
    ref.add(new StringRefAddr("connectionHarvestMaxCount", m_connectionHarvestMaxCount.toString()));

    if (m_fastConnectionFailoverEnabled.get().booleanValue()) {
      ref.add(new StringRefAddr("fastConnectionFailoverEnabled", "true"));
    }

    synchronized (m_onsConfigurationStringLocker) {
      if (m_onsConfigurationString != null) {
        ref.add(new StringRefAddr("onsConfiguration",
                                  m_onsConfigurationString));
      }
    }

    return ref;
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    // Default serialization of all non-static fields, with no custom handling on either side.
    out.defaultWriteObject();
  }

  private void readObject(ObjectInputStream in) throws IOException,
                                                       ClassNotFoundException,
                                                       SQLException {
    in.defaultReadObject();
  }

  public Object getObjectInstance(Object refObj, Name name, Context nameCtx,
                                  Hashtable env) throws Exception {

    Reference ref = (Reference)refObj;

    // Only the four class names below are recognized. For any other the method returns null, which
    // under the ObjectFactory contract means this factory does not handle the reference.
    String cn = ref.getClassName();

    PoolDataSource pd = null;
    if (cn.equals("oracle.repackaged.ucp.jdbc.PoolDataSource") ||
        cn.equals("oracle.repackaged.ucp.jdbc.PoolDataSourceImpl")) {
      // A fresh instance has no pool, so every setter below only stores its value; the pool is
      // built later on first use.
      pd = new PoolDataSourceImpl();
    } else if (cn.equals("oracle.repackaged.ucp.jdbc.PoolXADataSource") ||
               cn.equals("oracle.repackaged.ucp.jdbc.PoolXADataSourceImpl")) {
      pd = new PoolXADataSourceImpl();
    }
    if (pd == null) {
      return null;
    }

    StringRefAddr ra;

    // Each address is cast to StringRefAddr, so a different address type under one of these names
    // throws ClassCastException.
    ra = (StringRefAddr)ref.get("user");
    if (ra != null) {
      pd.setUser((String)ra.getContent());
    }
    ra = (StringRefAddr)ref.get("password");
    if (ra != null) {
      pd.setPassword((String)ra.getContent());
    }
    ra = (StringRefAddr)ref.get("url");
    if (ra != null) {
      pd.setURL((String)ra.getContent());
    }
    ra = (StringRefAddr)ref.get("serverName");
    if (ra != null) {
      pd.setServerName((String)ra.getContent());
    }
    ra = (StringRefAddr)ref.get("portNumber");
    if (ra != null) {
      // Numeric entries are parsed with parseInt, so malformed text throws NumberFormatException
      // out of this method.
      pd.setPortNumber(Integer.parseInt((String)ra.getContent()));
    }
    ra = (StringRefAddr)ref.get("databaseName");
    if (ra != null) {
      pd.setDatabaseName((String)ra.getContent());
    }
    ra = (StringRefAddr)ref.get("dataSourceName");
    if (ra != null) {
      pd.setDataSourceName((String)ra.getContent());
    }
    ra = (StringRefAddr)ref.get("description");
    if (ra != null) {
      pd.setDescription((String)ra.getContent());
    }
    ra = (StringRefAddr)ref.get("networkProtocol");
    if (ra != null) {
      pd.setNetworkProtocol((String)ra.getContent());
    }
    ra = (StringRefAddr)ref.get("roleName");
    if (ra != null) {
      pd.setRoleName((String)ra.getContent());
    }

    ra = (StringRefAddr)ref.get("connectionFactoryClassName");
    if (ra != null) {
      // Setting the factory class after the connection settings is harmless, because nothing is
      // applied to a factory until pool creation.
      pd.setConnectionFactoryClassName((String)ra.getContent());
    }

    String connPropsStr;
    Properties connProps;
    String[] propStrs;
    String[] nvPair;
    String propName = null;
    ra = (StringRefAddr)ref.get("connectionProperties");
    if (ra != null) {
      connPropsStr = (String)ra.getContent();
      connProps = new Properties();
      // Reverses Properties.toString(): drops the surrounding braces, splits entries on ", " and
      // each entry on its first "=". Example: "{a=1, b=2}" gives a=1 and b=2. A piece without "="
      // is the rest of the previous value, which held ", ".
      propStrs = connPropsStr.substring(1, connPropsStr.length() - 1).split(", ");
      for (String onePropStr : propStrs) {
        nvPair = onePropStr.split("=", 2);
        if (nvPair.length == 1 && propName != null)
          nvPair = new String[] { propName, connProps.getProperty(propName) + ", " + onePropStr };
        propName = nvPair[0];
        connProps.setProperty(nvPair[0], nvPair[1]);
      }
      pd.setConnectionProperties(connProps);
    }

    String cfPropsStr;
    Properties cfProps;
    ra = (StringRefAddr)ref.get("connectionFactoryProperties");
    if (ra != null) {
      cfPropsStr = (String)ra.getContent();
      cfProps = new Properties();
      // propName is reset so that a first piece without "=" is not glued onto the last key of the
      // connection properties; otherwise the decoding matches the one above.
      propName = null;
      propStrs = cfPropsStr.substring(1, cfPropsStr.length() - 1).split(", ");
      for (String onePropStr : propStrs) {
        nvPair = onePropStr.split("=", 2);
        if (nvPair.length == 1 && propName != null)
          nvPair = new String[] { propName, cfProps.getProperty(propName) + ", " + onePropStr };
        propName = nvPair[0];
        cfProps.setProperty(nvPair[0], nvPair[1]);
      }
      pd.setConnectionFactoryProperties(cfProps);
    }

    ra = (StringRefAddr)ref.get("validateConnectionOnBorrow");
    if (ra != null) {
      // Presence alone enables validation; the stored text is not read.
      pd.setValidateConnectionOnBorrow(true);
    }
    ra = (StringRefAddr)ref.get("sqlForValidateConnection");
    if (ra != null) {
      pd.setSQLForValidateConnection((String)ra.getContent());
    }
    ra = (StringRefAddr)ref.get("connectionPoolName");
    if (ra != null) {
      pd.setConnectionPoolName((String)ra.getContent());
    }
    ra = (StringRefAddr)ref.get("initialPoolSize");
    if (ra != null) {
      pd.setInitialPoolSize(Integer.parseInt((String)ra.getContent()));
    }
    ra = (StringRefAddr)ref.get("minPoolSize");
    if (ra != null) {
      pd.setMinPoolSize(Integer.parseInt((String)ra.getContent()));
    }
    ra = (StringRefAddr)ref.get("maxPoolSize");
    if (ra != null) {
      pd.setMaxPoolSize(Integer.parseInt((String)ra.getContent()));
    }
    ra = (StringRefAddr)ref.get("abandonedConnectionTimeout");
    if (ra != null) {
      pd.setAbandonedConnectionTimeout(Integer.parseInt((String)ra.getContent()));
    }
    ra = (StringRefAddr)ref.get("timeToLiveConnectionTimeout");
    if (ra != null) {
      pd.setTimeToLiveConnectionTimeout(Integer.parseInt((String)ra.getContent()));
    }
    ra = (StringRefAddr)ref.get("inactiveConnectionTimeout");
    if (ra != null) {
      pd.setInactiveConnectionTimeout(Integer.parseInt((String)ra.getContent()));
    }
    ra = (StringRefAddr)ref.get("timeoutCheckInterval");
    if (ra != null) {
      pd.setTimeoutCheckInterval(Integer.parseInt((String)ra.getContent()));
    }
    ra = (StringRefAddr)ref.get("maxStatements");
    if (ra != null) {
      pd.setMaxStatements(Integer.parseInt((String)ra.getContent()));
    }
    ra = (StringRefAddr)ref.get("connectionWaitTimeout");
    if (ra != null) {
      pd.setConnectionWaitTimeout(Integer.parseInt((String)ra.getContent()));
    }
    ra = (StringRefAddr)ref.get("maxConnectionReuseTime");
    if (ra != null) {
      pd.setMaxConnectionReuseTime(Long.parseLong((String)ra.getContent()));
    }
    ra = (StringRefAddr)ref.get("maxConnectionReuseCount");
    if (ra != null) {
      pd.setMaxConnectionReuseCount(Integer.parseInt((String)ra.getContent()));
    }
    ra = (StringRefAddr)ref.get("connectionHarvestTriggerCount");
    if (ra != null) {
      pd.setConnectionHarvestTriggerCount(Integer.parseInt((String)ra.getContent()));
    }
    ra = (StringRefAddr)ref.get("connectionHarvestMaxCount");
    if (ra != null) {
      pd.setConnectionHarvestMaxCount(Integer.parseInt((String)ra.getContent()));
    }
    ra = (StringRefAddr)ref.get("fastConnectionFailoverEnabled");
    if (ra != null) {
      // As with validation, only the presence of the address matters.
      pd.setFastConnectionFailoverEnabled(true);
    }
    ra = (StringRefAddr)ref.get("onsConfiguration");
    if (ra != null) {
      pd.setONSConfiguration((String)ra.getContent());
    }

    return pd;
  }

  public Logger getParentLogger() {
    // Returns the library-wide logger rather than this class's own logger.
    return UCPLoggerFactory.createLogger(UCPLoggerFactory.LIBRARY_LOGGER_NAME);
  }

  public boolean isWrapperFor(Class<?> iface)
  throws SQLException {
    // Always reports false, whatever interface is asked for.
    return false;
  }

  public <T>T unwrap(Class<T> iface) throws SQLException {

    // Returns this only for an interface type this instance implements; any other type, including
    // class types, yields null rather than an exception.
    if (iface.isInterface() && (iface.isInstance(this))) {
      return (T)this;
    }

    return null;
  }

}
