/*
 * Exposes the connection pool manager to JMX as a model MBean, and registers one MBean for each
 * pool. The static initializer picks the MBeanServer at class load: the JDK platform server,
 * replaced by the server of an application-server factory class when that class can be loaded.
 * getUniversalConnectionPoolManagerMBean caches the manager in a static field. When a server
 * exists, it builds the single instance, wraps it in a RequiredModelMBean described by
 * getMBeanInfo, getAttributesInfo and getOperationsInfo, and registers it. The instance methods
 * forward to the cached manager, so that factory method must run before any of them.
 */
package oracle.repackaged.ucp.admin;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Descriptor;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.RuntimeOperationsException;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;
import javax.management.modelmbean.RequiredModelMBean;

import oracle.repackaged.ucp.UniversalConnectionPool;
import oracle.repackaged.ucp.UniversalConnectionPoolAdapter;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.UniversalConnectionPoolLifeCycleState;
import oracle.repackaged.ucp.util.UCPErrorHandler;
import oracle.repackaged.ucp.util.logging.UCPLoggerFactory;

/**
 * This class provides management to a set UniversalConnectionPoolInstances.
 */
public class UniversalConnectionPoolManagerMBeanImpl implements
    UniversalConnectionPoolManagerMBean {
  //--------------------------------------------------------------------------------------------//
  // Static Members
  //--------------------------------------------------------------------------------------------//
  private static final Logger logger = UCPLoggerFactory
      .createLogger(UniversalConnectionPoolManagerMBeanImpl.class
          .getCanonicalName());

  /**
   * Singleton built on the first call that finds an MBeanServer. It stays null when no server was
   * obtained, and the factory method then returns null.
   */
  private static UniversalConnectionPoolManagerMBeanImpl m_poolManagerBeanInstance = null;

  /**
   * Shared helper that is rebuilt on every register and unregister call; it is used only to derive
   * the pool ID for an ObjectName.
   */
  private static UniversalConnectionPoolManagerHelper m_poolManagerHelper = null;

  /**
   * Manager that every instance method forwards to; it is reassigned on every call to
   * getUniversalConnectionPoolManagerMBean, even once the bean exists.
   */
  private static UniversalConnectionPoolManager m_poolManagerInstance = null;

  /**
   * Set once by the static initializer; it is null only if both the platform server and the
   * application-server lookup failed.
   */
  private static MBeanServer m_mbeanServer = null;

  //--------------------------------------------------------------------------------------------//
  // Ctor
  //--------------------------------------------------------------------------------------------//
  private UniversalConnectionPoolManagerMBeanImpl() {

  }

  //--------------------------------------------------------------------------------------------//
  // Methods
  //--------------------------------------------------------------------------------------------//
  public static synchronized UniversalConnectionPoolManagerMBean getUniversalConnectionPoolManagerMBean()
      throws UniversalConnectionPoolException {
    // Any failure here, including JMX registration errors, is funnelled to the single catch below
    // and rethrown as a UniversalConnectionPoolException.
    try {
      m_poolManagerInstance = UniversalConnectionPoolManagerImpl
          .getUniversalConnectionPoolManager();
      /* Only generate MBean if an mbeanServer exists */
      if (m_mbeanServer != null) {
        // The method is synchronized on the class, so this check lets only one bean be built and
        // registered per loaded class.
        if (m_poolManagerBeanInstance == null) {
          m_poolManagerBeanInstance = new UniversalConnectionPoolManagerMBeanImpl();

          // Fixed ObjectName; registering a second object under it on the same server would raise
          // InstanceAlreadyExistsException.
          final String objectName = "oracle.ucp.admin:name=UniversalConnectionPoolManagerMBean";
          final String beanDisplayName = "UniversalConnectionPoolManagerMBean";
          // "ObjectReference" is the managed-resource type that RequiredModelMBean accepts for a
          // plain Java object.
          final String objectReference = "ObjectReference";

          final ObjectName name = new ObjectName(objectName);
          final ModelMBeanInfo mbeanInfo = getMBeanInfo(name, beanDisplayName);
          final RequiredModelMBean rmm = new RequiredModelMBean(mbeanInfo);

          // From here on, JMX operations and attribute access on rmm are dispatched by reflection
          // to this instance's public methods named in the descriptors.
          rmm.setManagedResource(m_poolManagerBeanInstance, objectReference);
          // Registration runs in a privileged block, so it uses this code's permissions under a
          // security manager. Checked exceptions come back wrapped in PrivilegedActionException
          // and reach the catch below.
          AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
            public Object run() throws InstanceAlreadyExistsException,
                MBeanRegistrationException, NotCompliantMBeanException {
              m_mbeanServer.registerMBean(rmm, name);
              return null;
            }
          });

          logger.fine("Universal Connection Pool Manager MBean created");
        }
      } 
      else {
        // Reached only when no MBeanServer was obtained. JMX is then switched off on the pool
        // manager and the method returns a null bean.
        m_poolManagerInstance.setJmxEnabled(false);
      }
    } catch (Exception e) {
      // Wraps the caught exception, for example a PrivilegedActionException from registration, as
      // the cause.
      UCPErrorHandler.throwUniversalConnectionPoolException(e);
    }
    logger.log(Level.FINEST, "returns {0}", m_poolManagerBeanInstance);
    // Returns null when no MBeanServer exists, because the instance is only built inside the
    // server branch.
    return m_poolManagerBeanInstance;
  } //End getUniversalConnectionPoolManagerMBean()

  /**
   * Pure delegation by pool name. Null or unknown names are handled, if at all, by the manager;
   * this method makes no check.
   */
  @Override
  public void startConnectionPool(String poolName) 
      throws UniversalConnectionPoolException {
    logger.log(Level.FINEST, "poolName: {0}", poolName);
    m_poolManagerInstance.startConnectionPool(poolName);
  } //End startConnectionPool()

  @Override
  public void stopConnectionPool(String poolName) 
      throws UniversalConnectionPoolException {
    logger.log(Level.FINEST, "poolName: {0}", poolName);
    m_poolManagerInstance.stopConnectionPool(poolName);
  } //End stopConnectionPool()

  @Override
  public void refreshConnectionPool(String poolName) 
      throws UniversalConnectionPoolException {
    logger.log(Level.FINEST, "poolName: {0}", poolName);
    m_poolManagerInstance.refreshConnectionPool(poolName); 
  } //End refreshConnectionPool()

  @Override
  public void recycleConnectionPool(String poolName) 
      throws UniversalConnectionPoolException {
    logger.log(Level.FINEST, "poolName: {0}", poolName);
    m_poolManagerInstance.recycleConnectionPool(poolName);
  } //End recycleConnectionPool()

  @Override
  public void purgeConnectionPool(String poolName) 
      throws UniversalConnectionPoolException {
    logger.log(Level.FINEST, "poolName: {0}", poolName);
    m_poolManagerInstance.purgeConnectionPool(poolName);
  } //End purgeConnectionPool()

  @Override
  public UniversalConnectionPoolMBean createConnectionPool(UniversalConnectionPoolAdapter ucpAdapter) 
      throws UniversalConnectionPoolException {
    // Creates the pool, asks the adapter for the pool's MBean, then registers that MBean. Any
    // failure is reported under the pool-creation error code.
    logger.log(Level.FINEST, "parameter ucpAdapter: {0}", ucpAdapter);
    try {
      // The pool must be created first, because registration looks the pool up by the MBean's name
      // to compute its ID.
      m_poolManagerInstance.createConnectionPool(ucpAdapter);
      UniversalConnectionPoolMBean poolMBean = ucpAdapter.createUniversalConnectionPoolMBean();
      // Active only with assertions enabled. Without them, a null MBean reaches
      // registerUniversalConnectionPoolMBean, which reports UCP_ADMIN_MBEAN_NULL; that error is
      // then rewrapped below.
      assert (poolMBean != null);
      registerUniversalConnectionPoolMBean(poolMBean);
      return poolMBean;
    } catch (Exception e) {
      // The original exception travels as the cause, whichever of the three steps above raised it.
      UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_ADMIN_MGRMBEAN_POOL_CREATION, e);
      // Only reached if the error helper returns; the statement satisfies the compiler, which
      // treats the helper as an ordinary call.
      return null;
    }
  } //End createConnectionPool()

  @Override
  public void destroyConnectionPool(String poolName) 
    throws UniversalConnectionPoolException {
    // Forwards only the destroy request to the manager; this method makes no JMX call.
    logger.log(Level.FINEST, "poolName: {0}", poolName);
    m_poolManagerInstance.destroyConnectionPool(poolName);
  } //End destroyConnectionPool()

  @Override
  public String[] getConnectionPoolNames()
      throws UniversalConnectionPoolException {
    return m_poolManagerInstance.getConnectionPoolNames();
  } //End getConnectionPoolNames()

  /**
   * Registers a pool's MBean under a name keyed by the pool's manager ID. It is synchronized on
   * the singleton, as unregister is, so the two never overwrite the shared helper concurrently.
   */
  public synchronized void registerUniversalConnectionPoolMBean(UniversalConnectionPoolMBean poolMBean) 
      throws UniversalConnectionPoolException {
    // A null MBean is rejected before its name is read.
    if (poolMBean == null)
      UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_ADMIN_MBEAN_NULL);

    try {
      final String mbeanDisplayName = "UniversalConnectionPoolMBean";
      final String objectReference = "ObjectReference";

      // The MBean's getName() must resolve to a pool the manager already holds, because the helper
      // is built from that pool.
      m_poolManagerHelper = new UniversalConnectionPoolManagerHelper
          (m_poolManagerInstance.getConnectionPool(poolMBean.getName()));

      // The ID becomes the name key property. An ID of "p1", for example, gives
      // "oracle.ucp.admin.UniversalConnectionPoolMBean:name=p1". An ID containing characters such
      // as ',' or ':' makes the ObjectName constructor throw, and that is wrapped below.
      final String uniquePoolID = m_poolManagerHelper.getManagerPoolID();

      final String beanName = "oracle.ucp.admin.UniversalConnectionPoolMBean:name="
          + uniquePoolID;

      logger.log(Level.FINEST, "registering  UniversalConnectionPoolMBean {0} for {1}",
          new Object[]{ beanName, poolMBean.getName() });
      final ObjectName name = new ObjectName(beanName);
      // Without a server the name is still built and validated, but nothing is registered and no
      // error is raised.
      if (m_mbeanServer != null) {
        // Each pool MBean supplies its own metadata; only the display name and ObjectName come
        // from here.
        final ModelMBeanInfo mbeanInfo = poolMBean.getMBeanInfo(name, mbeanDisplayName);
        final RequiredModelMBean rmm = new RequiredModelMBean(mbeanInfo);
        rmm.setManagedResource(poolMBean, objectReference);
        AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
          public Object run() throws InstanceAlreadyExistsException,
              MBeanRegistrationException, NotCompliantMBeanException {
            m_mbeanServer.registerMBean(rmm, name);
            return null;
          }
        });
      }
    } catch (Exception e) {
      // Wraps ObjectName syntax errors, lookup failures and PrivilegedActionException from
      // registration alike.
      UCPErrorHandler.throwUniversalConnectionPoolException(e);
    }
  } //End registerUniversalConnectionPoolMBean() 
    
  public synchronized void unregisterUniversalConnectionPoolMBean(String poolName)
      throws UniversalConnectionPoolException {

    // A null name is rejected before the manager is asked for the pool.
    if (poolName == null)
      UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_POOL_NULL);

    logger.log(Level.FINEST, " unregistering  UniversalConnectionPoolMBean for {0}", poolName);
    try {
      final String objectName = "oracle.ucp.admin.UniversalConnectionPoolMBean:name=";

      // The ObjectName is recomputed from the pool currently held under this name. The name must
      // therefore still resolve to the pool that was registered, or the computed name will not
      // match.
      m_poolManagerHelper = new UniversalConnectionPoolManagerHelper
          (m_poolManagerInstance.getConnectionPool(poolName));

      // The prefix must stay identical to the one in registerUniversalConnectionPoolMBean,
      // otherwise unregistering looks up a different name.
      final ObjectName name = new ObjectName(objectName
          + m_poolManagerHelper.getManagerPoolID());
      if (m_mbeanServer != null) {
        AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
          public Object run() throws InstanceNotFoundException,
              MBeanRegistrationException {
            // If no MBean is registered under the name, the server throws
            // InstanceNotFoundException; it arrives wrapped and is rethrown by the catch.
            m_mbeanServer.unregisterMBean(name);
            return null;
          }
        });
      }
    } catch (Exception e) {
      UCPErrorHandler.throwUniversalConnectionPoolException(e);
    }
  } //End unregisterUniversalConnectionPoolMBean()

  @Override
  public void startMetricsCollection(String poolName) 
      throws UniversalConnectionPoolException {
    // Forwards to the manager; metrics start and stop are selected per pool by name.
    logger.log(Level.FINEST, "poolName: {0}", poolName);
    m_poolManagerInstance.startMetricsCollection(poolName);
  } //End startMetricsCollection()

  @Override
  public void stopMetricsCollection(String poolName) 
      throws UniversalConnectionPoolException {
    logger.log(Level.FINEST, "poolName: {0}", poolName);
    m_poolManagerInstance.stopMetricsCollection(poolName);
  } //End stopMetricsCollection()

  @Override
  synchronized public void setMetricUpdateInterval(int interval)
      throws UniversalConnectionPoolException {
    logger.log(Level.FINEST, "interval: {0}", interval);
    // The value is passed through unchecked; its range is enforced, if anywhere, by the manager.
    m_poolManagerInstance.setMetricUpdateInterval(interval);
  } //End setMetricUpdateInterval()

  @Override
  public int getMetricUpdateInterval() {
    // Also serves as the getMethod of the MetricUpdateInterval attribute declared in
    // getAttributesInfo.
    return m_poolManagerInstance.getMetricUpdateInterval();
  } //End getMetricUpdateInterval()

  @Override
  public UniversalConnectionPoolLifeCycleState getConnectionPoolLifeCycleState(
      String poolName) throws UniversalConnectionPoolException {
    // Null is rejected here rather than passed on, unlike the other pool-name operations.
    if (poolName == null)
      UCPErrorHandler.throwUniversalConnectionPoolException(UCPErrorHandler.UCP_COMMON_POOL_NULL);

    // The pool is looked up fresh on each call; no reference is cached between calls.
    UniversalConnectionPool pool = m_poolManagerInstance.getConnectionPool(poolName);
    logger.log(Level.FINEST, "{0} returns {1}", new Object[]{ poolName,
        pool.getLifeCycleState() });
    // The state is read a second time, so the logged and the returned value can differ if the pool
    // changes state in between.
    return pool.getLifeCycleState();
  } //End getConnectionPoolLifeCycleState()

  @Override
  public void setLogLevel(Level newLogLevel) {
    // Target of the LogLevel attribute's setMethod as well as of the setLogLevel operation.
    m_poolManagerInstance.setLogLevel(newLogLevel);
    } //End setLogLevel()

  @Override
  public Level getLogLevel() {
    return m_poolManagerInstance.getLogLevel();
  } //End getLogLevel()

  /**
   * Builds the manager's model MBean metadata from the attribute, constructor, operation and
   * notification arrays below. It also attaches an mbean-level descriptor carrying the ObjectName
   * and display name.
   */
  private static ModelMBeanInfo getMBeanInfo(
                                             ObjectName mbeanObjName, 
                                             String mbeanManagerDisplayName
                                             )
       throws UniversalConnectionPoolException {
    // Both checks run only with assertions enabled; callers in this class always pass non-null
    // values.
    assert(mbeanObjName != null);
    assert(mbeanManagerDisplayName != null);

    logger.finest("constructing MBeanInfo");
    ModelMBeanInfo modelMBeanInfo = null;
    try {
      final String descriptorType = "mbean";
      final String mbeanManagerName = "oracle.repackaged.ucp.admin.UniversalConnectionPoolManagerMBean";
      final String mbeanManagerDescription = "UniversalConnectionPoolManagerMBeanImpl Object";

      // The String-varargs DescriptorSupport constructor parses each entry as "field=value". The
      // "name" field holds the ObjectName's string form.
      Descriptor modelMBeanDescriptor = new javax.management.modelmbean.DescriptorSupport(
          "name="
              + mbeanObjName, "descriptorType="
              + descriptorType,
              "displayName="
              + mbeanManagerDisplayName);

      // Argument order is fixed by ModelMBeanInfoSupport: class name, description, attributes,
      // constructors, operations, notifications.
      modelMBeanInfo = new ModelMBeanInfoSupport(mbeanManagerName,
          mbeanManagerDescription, getAttributesInfo(),
          getConstructorsInfo(), getOperationsInfo(), getNotificationsInfo());

      // Replaces the default mbean descriptor that ModelMBeanInfoSupport builds with the one
      // holding this display name.
      modelMBeanInfo.setMBeanDescriptor(modelMBeanDescriptor);
    } catch (RuntimeOperationsException e) {
      // Invalid metadata, such as mismatched descriptors, is reported under the MBeanInfo error
      // code. A failure while setting the descriptor gets a distinct code below.
      UCPErrorHandler
          .throwUniversalConnectionPoolException(
              UCPErrorHandler.UCP_ADMIN_MGRMBEAN_MBEANINFO_EXCEPTION,
              e);
    } catch (MBeanException e) {
      UCPErrorHandler
          .throwUniversalConnectionPoolException(
              UCPErrorHandler.UCP_ADMIN_MGRMBEAN_DESCRIPTOR_EXCEPTION,
              e);
    }
    return modelMBeanInfo;
  } //End getMBeanInfo()

  private static ModelMBeanConstructorInfo[] getConstructorsInfo() 
      throws UniversalConnectionPoolException {
    // No constructors are exposed; the class can only be obtained through the static factory.
    return new ModelMBeanConstructorInfo[0];
  } //End getConstructorsInfo() 

  private static ModelMBeanAttributeInfo[] getAttributesInfo() 
      throws UniversalConnectionPoolException {
    // Two slots: index 0 for MetricUpdateInterval and index 1 for LogLevel. Adding an attribute
    // needs a larger array.
    ModelMBeanAttributeInfo[] managerAttributesInfo = 
        new ModelMBeanAttributeInfo[2];
    logger.finest("constructing AttributesInfo");
    try {
      /*##############################################################*/
      // Attribute descriptor for metricUpdateInterval
      /*##############################################################*/
      Descriptor metricUpdateIntervalAttribute = new DescriptorSupport();
      // The descriptor's name and descriptorType must match the ModelMBeanAttributeInfo built from
      // it, or that constructor throws.
      metricUpdateIntervalAttribute.setField("name",
          "MetricUpdateInterval");
      metricUpdateIntervalAttribute.setField("descriptorType",
          "attribute");
      metricUpdateIntervalAttribute.setField("displayName",
          UCPErrorHandler.findMessage(
              "MetricUpdateIntervalAttrDisplayName"));
      // getMethod and setMethod map attribute reads and writes to these operations.
      // RequiredModelMBean requires them to be declared in getOperationsInfo too, which slots 10
      // and 11 do.
      metricUpdateIntervalAttribute.setField("getMethod",
          "getMetricUpdateInterval");
      metricUpdateIntervalAttribute.setField("setMethod",
          "setMetricUpdateInterval");
      // A currencyTimeLimit of 0 marks any cached value as always stale, so every read calls
      // getMetricUpdateInterval.
      metricUpdateIntervalAttribute.setField(
          "currencyTimeLimit", "0");
      // The three flags are readable = true, writable = true and is-getter = false.
      managerAttributesInfo[0] =
          new ModelMBeanAttributeInfo(
              "MetricUpdateInterval", "int",
              UCPErrorHandler.findMessage(
                  "MetricUpdateIntervalAttrDescription"),
              true, true, false, metricUpdateIntervalAttribute);

      /*##############################################################*/
      // Attribute descriptor for logLevel
      /*##############################################################*/
      Descriptor logLevelAttribute = new DescriptorSupport();
      logLevelAttribute.setField("name",
          "LogLevel");
      logLevelAttribute.setField(
          "descriptorType", "attribute");
      logLevelAttribute.setField("displayName",
          UCPErrorHandler.findMessage(
              "LogLevelAttrDisplayName"));
      logLevelAttribute.setField("getMethod",
          "getLogLevel");
      logLevelAttribute.setField("setMethod",
          "setLogLevel");
      logLevelAttribute.setField(
          "currencyTimeLimit", "0");
      // The type is given as the Level class name, so a JMX client must be able to load
      // java.util.logging.Level to read or write it.
      managerAttributesInfo[1] =
          new ModelMBeanAttributeInfo("LogLevel",
              "java.util.logging.Level", UCPErrorHandler.findMessage(
                  "LogLevelAttrDescription"), true,
              true, false, logLevelAttribute);
    } catch (Exception e) {
      // Any failure, including message lookup, is reported under the attribute-info error code.
      UCPErrorHandler.throwUniversalConnectionPoolException(
                                                            UCPErrorHandler.UCP_ADMIN_MGRMBEAN_ATTRINFO_EXCEPTION, 
                                                            e);
    }
    return managerAttributesInfo;
  } //End getAttributesInfo()

  private static ModelMBeanOperationInfo[] getOperationsInfo() 
      throws UniversalConnectionPoolException {
    // Fifteen slots, indices 0 to 14, each filled once below. A new operation needs both a larger
    // array and its own index, or assignment fails at runtime.
    ModelMBeanOperationInfo[] managerOperationsInfo
        = new ModelMBeanOperationInfo[15];

    logger.finest("constructing OperationsInfo");
    try {
      // A null signature is treated by MBeanOperationInfo as an empty one; the no-argument getters
      // use it.
      MBeanParameterInfo[] params = null;
      // The operations on one pool take the pool's name.
      MBeanParameterInfo[] poolNameParams = { new MBeanParameterInfo(
          "poolName", "java.lang.String", UCPErrorHandler.findMessage("PoolNameAttrDescription"))};

      // Stored as the "class" field of each operation descriptor; it names the management
      // interface rather than this implementation.
      final String mBeanName = "oracle.repackaged.ucp.admin.UniversalConnectionPoolManagerMBean";

      /*##############################################################*/
      // Start a connectionPool
      /*##############################################################*/
      Descriptor startConnectionPoolOperation = new DescriptorSupport();
      // The descriptor's name and descriptorType "operation" must match the operation built from
      // it, or ModelMBeanOperationInfo rejects it.
      startConnectionPoolOperation.setField("name",
          "startConnectionPool");
      startConnectionPoolOperation.setField(
          "descriptorType", "operation");
      startConnectionPoolOperation.setField(
          "class", mBeanName);
      startConnectionPoolOperation.setField(
          "role", "operation");

      managerOperationsInfo[0] = 
          new ModelMBeanOperationInfo(
          "startConnectionPool",
          UCPErrorHandler.findMessage(
              "StartConnectionPoolOperationDescription"),
              poolNameParams, "void",
          MBeanOperationInfo.ACTION, startConnectionPoolOperation);
     
      /*##############################################################*/
      // Stop a connectionPool
      /*##############################################################*/
      Descriptor stopConnectionPoolOperation = new DescriptorSupport();
      stopConnectionPoolOperation.setField("name",
          "stopConnectionPool");
      stopConnectionPoolOperation.setField(
          "descriptorType", "operation");
      stopConnectionPoolOperation.setField("class",
          mBeanName);
      stopConnectionPoolOperation.setField("role",
          "operation");

      managerOperationsInfo[1] = 
          new ModelMBeanOperationInfo(
          "stopConnectionPool",
          UCPErrorHandler.findMessage(
              "StopConnectionPoolOperationDescription"),
              poolNameParams, "void",
          MBeanOperationInfo.ACTION, stopConnectionPoolOperation);

      /*##############################################################*/
      // Destroy a connectionPool
      /*##############################################################*/
      Descriptor destroyConnectionPoolOperation = new DescriptorSupport();
      destroyConnectionPoolOperation.setField("name",
          "destroyConnectionPool");
      destroyConnectionPoolOperation.setField(
          "descriptorType", "operation");
      destroyConnectionPoolOperation.setField(
          "class", mBeanName);
      destroyConnectionPoolOperation.setField("role",
          "operation");

      managerOperationsInfo[2] = 
          new ModelMBeanOperationInfo(
          "destroyConnectionPool",
          UCPErrorHandler.findMessage(
              "DestroyConnectionPoolOperationDescription"),
              poolNameParams, "void",
          MBeanOperationInfo.ACTION, destroyConnectionPoolOperation);

      /*##############################################################*/
      // Start metric collection
      /*##############################################################*/
      Descriptor startMetricsCollectionOperation = new DescriptorSupport();
      startMetricsCollectionOperation.setField("name",
          "startMetricsCollection");
      startMetricsCollectionOperation.setField(
          "descriptorType", "operation");
      startMetricsCollectionOperation.setField(
          "class", mBeanName);
      startMetricsCollectionOperation.setField(
          "role", "operation");

      managerOperationsInfo[3] = 
          new ModelMBeanOperationInfo(
          "startMetricsCollection",
          UCPErrorHandler.findMessage(
              "StartMetricCollectionOperationDescription"),
              poolNameParams, "void",
          MBeanOperationInfo.ACTION, startMetricsCollectionOperation);
      
      /*##############################################################*/
      // Stop metric collection
      /*##############################################################*/
      Descriptor stopMetricsCollectionOperation = new DescriptorSupport();
      stopMetricsCollectionOperation.setField("name",
          "stopMetricsCollection");
      stopMetricsCollectionOperation.setField(
          "descriptorType", "operation");
      stopMetricsCollectionOperation.setField(
          "class", mBeanName);
      stopMetricsCollectionOperation.setField("role",
          "operation");

      managerOperationsInfo[4] = 
          new ModelMBeanOperationInfo(
          "stopMetricsCollection",
          UCPErrorHandler.findMessage(
              "StopMetricCollectionOperationDescription"),
              poolNameParams, "void",
              MBeanOperationInfo.ACTION, stopMetricsCollectionOperation);

      /*##############################################################*/
      // Refresh Connection Pool
      /*##############################################################*/
      Descriptor refreshConnectionPoolOperation = new DescriptorSupport();
      refreshConnectionPoolOperation.setField("name",
          "refreshConnectionPool");
      refreshConnectionPoolOperation.setField(
          "descriptorType", "operation");
      refreshConnectionPoolOperation.setField("class",
          mBeanName);
      refreshConnectionPoolOperation.setField("role",
          "operation");

      managerOperationsInfo[5] = 
          new ModelMBeanOperationInfo(
          "refreshConnectionPool",
          UCPErrorHandler.findMessage(
              "RefreshConnectionPoolOperationDescription"),
              poolNameParams, "void",
          MBeanOperationInfo.ACTION, refreshConnectionPoolOperation);

      /*##############################################################*/
      // Recycle Connection Pool
      /*##############################################################*/
      Descriptor recycleConnectionPoolOperation = new DescriptorSupport();
      recycleConnectionPoolOperation.setField("name",
          "recycleConnectionPool");
      recycleConnectionPoolOperation.setField(
          "descriptorType", "operation");
      recycleConnectionPoolOperation.setField("class",
          mBeanName);
      recycleConnectionPoolOperation.setField("role",
          "operation");

      managerOperationsInfo[6] = 
          new ModelMBeanOperationInfo(
          "recycleConnectionPool",
          UCPErrorHandler.findMessage(
              "RecycleConnectionPoolOperationDescription"),
              poolNameParams, "void",
          MBeanOperationInfo.ACTION, recycleConnectionPoolOperation);
      
      /*##############################################################*/
      // Purge Connection Pool
      /*##############################################################*/
      Descriptor purgeConnectionPoolOperation = new DescriptorSupport();
      purgeConnectionPoolOperation.setField("name",
          "purgeConnectionPool");
      purgeConnectionPoolOperation.setField(
          "descriptorType", "operation");
      purgeConnectionPoolOperation.setField("class",
          mBeanName);
      purgeConnectionPoolOperation.setField("role",
          "operation");

      managerOperationsInfo[7] = 
          new ModelMBeanOperationInfo(
          "purgeConnectionPool",
          UCPErrorHandler.findMessage(
              "PurgeConnectionPoolOperationDescription"),
              poolNameParams, "void",
          MBeanOperationInfo.ACTION, purgeConnectionPoolOperation);

      /*##############################################################*/
      // Get names of Connection Pool
      /*##############################################################*/
      Descriptor getConnectionPoolNamesOperation = new DescriptorSupport();
      getConnectionPoolNamesOperation.setField("name",
          "getConnectionPoolNames");
      getConnectionPoolNamesOperation.setField(
          "descriptorType", "operation");
      getConnectionPoolNamesOperation.setField("class",
          mBeanName);
      getConnectionPoolNamesOperation.setField("role",
          "operation");

      // String[].class.getName() yields the JVM form "[Ljava.lang.String;", which is what JMX
      // expects for an array return type.
      managerOperationsInfo[8] = 
          new ModelMBeanOperationInfo(
          "getConnectionPoolNames",
          UCPErrorHandler.findMessage(
              "GetConnectionPoolNamesOperationDescription"),
              params, String[].class.getName(),
          MBeanOperationInfo.ACTION, getConnectionPoolNamesOperation);

      /*##############################################################*/
      // Get Life Cycle State a Connection Pool
      /*##############################################################*/
      Descriptor getConnectionPoolLifeCycleStateOperation = new DescriptorSupport();
      getConnectionPoolLifeCycleStateOperation.setField("name",
          "getConnectionPoolLifeCycleState");
      getConnectionPoolLifeCycleStateOperation.setField(
          "descriptorType", "operation");
      getConnectionPoolLifeCycleStateOperation.setField(
          "class", mBeanName);
      getConnectionPoolLifeCycleStateOperation.setField(
          "role", "operation");

      managerOperationsInfo[9] = 
          new ModelMBeanOperationInfo(
          "getConnectionPoolLifeCycleState",
          UCPErrorHandler.findMessage(
              "GetConnectionPoolLifeCycleStateOperationDescription"),
              poolNameParams, "UniversalConnectionPoolLifeCycleState",
          MBeanOperationInfo.ACTION, getConnectionPoolLifeCycleStateOperation);
        
      /*##############################################################*/
      // Get Metric Update Interval
      /*##############################################################*/
      Descriptor getMetricUpdateIntervalOperation = new DescriptorSupport();
      getMetricUpdateIntervalOperation.setField("name",
          "getMetricUpdateInterval");
      getMetricUpdateIntervalOperation.setField(
        "descriptorType", "operation");
      getMetricUpdateIntervalOperation.setField("class",
            mBeanName);
      // Roles "getter" and "setter" mark the operations that back the attributes; the others use
      // "operation".
      getMetricUpdateIntervalOperation.setField("role",
            "getter");

      // Getters are flagged INFO, meaning read-only, while all state-changing operations use
      // ACTION.
      managerOperationsInfo[10] =
          new ModelMBeanOperationInfo(
              "getMetricUpdateInterval",
              UCPErrorHandler.findMessage(
                  "GetMetricUpdateIntervalOperationDescription"),
              params, "int", 
              MBeanOperationInfo.INFO,
              getMetricUpdateIntervalOperation);

      /*##############################################################*/
      // Set Metric Update Interval
      /*##############################################################*/
      Descriptor setMetricUpdateIntervalOperation = new DescriptorSupport();
      setMetricUpdateIntervalOperation.setField("name",
          "setMetricUpdateInterval");
      setMetricUpdateIntervalOperation.setField(
        "descriptorType", "operation");
      setMetricUpdateIntervalOperation.setField("class",
          mBeanName);
      setMetricUpdateIntervalOperation.setField("role",
          "setter");

      // The same description text is reused for the single parameter and for the operation itself.
      String setMetricUpdateIntervalOperationDescription =
          UCPErrorHandler.findMessage(
              "SetMetricUpdateIntervalOperationDescription");
      MBeanParameterInfo[] metricIntervalParams = { new MBeanParameterInfo (
        "interval", "int",
        setMetricUpdateIntervalOperationDescription)};

      managerOperationsInfo[11] =
          new ModelMBeanOperationInfo(
              "setMetricUpdateInterval",
              setMetricUpdateIntervalOperationDescription, 
              metricIntervalParams, "void",
              MBeanOperationInfo.ACTION, setMetricUpdateIntervalOperation);

      /*##############################################################*/
      // Get Log Level
      /*##############################################################*/
      Descriptor getLogLevelOperation = new DescriptorSupport();
      getLogLevelOperation.setField("name",
          "getLogLevel");
      getLogLevelOperation.setField("descriptorType",
          "operation");
      getLogLevelOperation.setField("class",
          mBeanName);
      getLogLevelOperation.setField("role",
          "getter");

      managerOperationsInfo[12] =
          new ModelMBeanOperationInfo(
              "getLogLevel",
              UCPErrorHandler.findMessage(
                  "GetLogLevelOperationDescription"),
              params, "java.util.logging.Level", MBeanOperationInfo.INFO,
              getLogLevelOperation);

      /*##############################################################*/
      // Set Log Level
      /*##############################################################*/
      Descriptor setLogLevelOperation = new DescriptorSupport();
      setLogLevelOperation.setField("name",
          "setLogLevel");
      setLogLevelOperation.setField("descriptorType",
          "operation");
      setLogLevelOperation.setField("class",
          mBeanName);
      setLogLevelOperation.setField("role",
          "setter");

      String setLogLevelOperationDescription =
          UCPErrorHandler.findMessage(
              "SetLogLevelOperationDescription");
      // The parameter type must be the Level class name, matching the attribute type declared at
      // index 1 of the attributes.
      MBeanParameterInfo[] logParams = { new MBeanParameterInfo(
          "newLogLevel", "java.util.logging.Level",
          setLogLevelOperationDescription)};

      managerOperationsInfo[13] =
          new ModelMBeanOperationInfo("setLogLevel",
              setLogLevelOperationDescription, logParams,
              "void", MBeanOperationInfo.ACTION, setLogLevelOperation);

      /*##############################################################*/
      // Create Connection Pool
      /*##############################################################*/
      Descriptor createConnectionPoolOperation = new DescriptorSupport();
      createConnectionPoolOperation.setField("name",
          "createConnectionPool");
      createConnectionPoolOperation.setField("descriptorType",
          "operation");
      createConnectionPoolOperation.setField("class",
          mBeanName);
      createConnectionPoolOperation.setField("role",
          "operation");

      String createConnectionPoolOperationDescription =
          UCPErrorHandler.findMessage(
              "CreateConnectionPoolOperationDescription");
      // The only operation whose argument is an adapter object rather than a name; its return type
      // is the pool MBean interface.
      MBeanParameterInfo[] poolConfigParams = { new MBeanParameterInfo(
          "ucpAdapter",
          "oracle.repackaged.ucp.UniversalConnectionPoolAdapter",
          createConnectionPoolOperationDescription)};

      managerOperationsInfo[14] =
          new ModelMBeanOperationInfo("createConnectionPool",
              createConnectionPoolOperationDescription, poolConfigParams,
              "oracle.repackaged.ucp.admin.UniversalConnectionPoolMBean", MBeanOperationInfo.ACTION,
              createConnectionPoolOperation);

    } catch (RuntimeOperationsException e) {
      // Only metadata validation errors are mapped here; other runtime exceptions propagate
      // unwrapped.
      UCPErrorHandler.throwUniversalConnectionPoolException(
                                                            UCPErrorHandler.UCP_ADMIN_MGRMBEAN_OPERINFO_EXCEPTION, 
                                                            e);
    }
    return managerOperationsInfo;
  } //End getOperationsInfo()

  private static ModelMBeanNotificationInfo[] getNotificationsInfo()
      throws UniversalConnectionPoolException {
    // No notifications are declared for this MBean.
    return new ModelMBeanNotificationInfo[0];
  } //End getNotificationsInfo()
  
  /**
   * Returns the JVM-wide platform server, which the first call creates. Any failure, for example a
   * SecurityException, is logged at FINEST and yields null.
   */
  private static MBeanServer createMBeanServer() {
    MBeanServer mbeanServer = null;
    try {
      mbeanServer = ManagementFactory.getPlatformMBeanServer();
      logger.log(Level.FINEST, "returns JDK's MBeanServer {0}", mbeanServer);
    } catch (Exception e) {
      logger.log(Level.FINEST, "Cannot create Platform MBean Server. ", e);
    }
    return mbeanServer;
  }

  static {
    // Runs once at class load, before any static method can read m_mbeanServer, so every later
    // call sees the chosen server.
    m_mbeanServer = (MBeanServer) AccessController
        .doPrivileged(new PrivilegedAction<Object>() {
          public Object run() {
            return UniversalConnectionPoolManagerMBeanImpl.createMBeanServer();
          }
        });

    // After the platform server is set, an application-server MBean factory is tried by
    // reflection; on success its server replaces the platform one.
    try {
      // A null context class loader makes Class.forName use the bootstrap loader, where the
      // factory class would normally not be found.
      ClassLoader clsLoader = Thread.currentThread().getContextClassLoader();
      Class cls = Class.forName("oracle.as.jmx.framework.PortableMBeanFactory", true, clsLoader);
      Method mthd = cls.getMethod("getMBeanServer");
      // The factory needs a public no-argument constructor; getMBeanServer is then called on that
      // fresh instance.
      m_mbeanServer = (MBeanServer) mthd.invoke(cls.newInstance());

      logger.log(Level.FINEST, "AS MBeanServer loaded {0}", m_mbeanServer);
    } catch (Exception e) {
      // Any failure keeps the platform server chosen above; it is logged only at FINEST.
      logger.log(Level.FINEST, "Failed to get OracleAS MBean Server. " +
          "Continue to use the JDK Platform MBean Server.", e);
    }
  }
}
