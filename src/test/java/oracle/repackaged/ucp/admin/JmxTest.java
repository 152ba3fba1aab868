/*
 * Checks pool administration over JMX on the platform MBean server. A test pool's MBean and the
 * manager MBean are found by name, their operations are invoked with the signatures the MBean info
 * advertises, and the effects are read back through attributes or the data source. Other tests
 * check that a pool which is not a JDBC pool gets no JDBC pool MBean, and that the manager turns
 * JMX off when it has no MBean server. The last test swaps static fields by reflection, then puts
 * the server field back and re-enables JMX in finally.
 */
package oracle.repackaged.ucp.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Properties;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.common.UniversalConnectionPoolImpl;
import oracle.repackaged.ucp.jdbc.DriverConnectionFactoryAdapter;
import oracle.repackaged.ucp.jdbc.PoolDataSource;
import oracle.repackaged.ucp.jdbc.PoolDataSourceTest;

/** Job 15: a JMX client drives the manager and pool MBeans with the signatures they advertise. */
public class JmxTest {

  static final MBeanServer SERVER = ManagementFactory.getPlatformMBeanServer();

  /** Invokes an operation with the signature its MBean info advertises. */
  static Object invoke(ObjectName name, String operation, Object... args) throws Exception {
    // The first advertised operation with that name is used, and args must fit its signature in
    // count and type.
    for (MBeanOperationInfo op : SERVER.getMBeanInfo(name).getOperations())
      if (op.getName().equals(operation)) {
        MBeanParameterInfo[] params = op.getSignature();
        String[] signature = new String[params.length];
        // Builds the type-name array that MBeanServer.invoke needs to pick the operation from what
        // the MBean declares, not from the argument classes, so a boxed argument can reach a
        // primitive parameter.
        for (int i = 0; i < params.length; i++)
          signature[i] = params[i].getType();
        return SERVER.invoke(name, operation, args, signature);
      }
    throw new AssertionError(operation + " is not advertised by " + name);
  }

  static ObjectName poolMBean(String poolName) throws Exception {
    // Pool MBeans are listed by pattern and matched on their poolName attribute, because the
    // object name is not built here from the pool name.
    for (ObjectName name : SERVER.queryNames(new ObjectName("oracle.ucp.admin.UniversalConnectionPoolMBean:*"), null))
      if (poolName.equals(SERVER.getAttribute(name, "poolName")))
        return name;
    throw new AssertionError("no MBean for pool " + poolName);
  }

  @Test
  public void clientReadsSetsAndInvokes() throws Exception {
    PoolDataSource pds = PoolDataSourceTest.newPool("org.h2.Driver", "job15");
    pds.setMaxPoolSize(4);
    // Borrowing once creates the pool, so that its MBean can be found below.
    pds.getConnection().close();
    ObjectName pool = poolMBean("job15");
    ObjectName manager = new ObjectName("oracle.ucp.admin:name=UniversalConnectionPoolManagerMBean");

    assertEquals(4, SERVER.getAttribute(pool, "maxPoolSize"));
    // A change made through the MBean must reach the data source itself, so it is read back
    // through pds and not through the MBean.
    invoke(pool, "setMaxPoolSize", 6);
    assertEquals(6, pds.getMaxPoolSize());
    invoke(pool, "setMaxConnectionReuseTime", 100L);
    invoke(pool, "setValidateConnectionOnBorrow", true);
    assertEquals(true, SERVER.getAttribute(pool, "validateConnectionOnBorrow"));
    invoke(pool, "setMaxStatements", 3);
    assertEquals(3, SERVER.getAttribute(pool, "maxStatements"));

    assertTrue(Arrays.asList((String[]) invoke(manager, "getConnectionPoolNames")).contains("job15"));
    invoke(manager, "setMetricUpdateInterval", 30);
    assertEquals(30, SERVER.getAttribute(manager, "MetricUpdateInterval"));
    // The lifecycle state is compared through toString, so only its text, Stopped, matters here.
    invoke(manager, "stopConnectionPool", "job15");
    assertEquals("Stopped", invoke(manager, "getConnectionPoolLifeCycleState", "job15").toString());
    invoke(manager, "startConnectionPool", "job15");
    invoke(manager, "refreshConnectionPool", "job15");
    // After refresh, one borrow and its return, exactly one connection sits idle.
    pds.getConnection().close();
    assertEquals(1, pds.getAvailableConnectionsCount());
  }

  @Test
  public void poolMBeanRefusesAPoolThatIsNotJdbc() throws Exception {
    UniversalConnectionPoolImpl pool = new UniversalConnectionPoolImpl(
        new DriverConnectionFactoryAdapter(new org.h2.Driver(), "jdbc:h2:mem:notjdbc", new Properties()));
    try {
      // This pool is built straight from a driver adapter without a pool data source, and the
      // constructor must refuse it with error code 45365.
      new JDBCUniversalConnectionPoolMBeanImpl(pool);
      fail("only JDBC pools have a JDBC pool MBean");
    } catch (UniversalConnectionPoolException e) {
      assertEquals(45365, e.getErrorCode());
    }
  }

  @Test
  public void withoutAnMBeanServerJmxIsSwitchedOff() throws Exception {
    Field server = UniversalConnectionPoolManagerMBeanImpl.class.getDeclaredField("m_mbeanServer");
    Field manager = UniversalConnectionPoolManagerMBeanImpl.class.getDeclaredField("m_poolManagerInstance");
    server.setAccessible(true);
    manager.setAccessible(true);
    Object platformServer = server.get(null);
    UniversalConnectionPoolManager mgr = UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager();
    try {
      // With both static fields cleared, asking for the manager MBean again must find no server
      // and switch JMX off on the shared manager.
      server.set(null, null);
      manager.set(null, null);
      UniversalConnectionPoolManagerMBeanImpl.getUniversalConnectionPoolManagerMBean();
      assertFalse(mgr.isJmxEnabled());
    } finally {
      // Restores the platform server and turns JMX back on, because the manager is shared by later
      // tests in the same JVM.
      server.set(null, platformServer);
      mgr.setJmxEnabled(true);
    }
  }
}
