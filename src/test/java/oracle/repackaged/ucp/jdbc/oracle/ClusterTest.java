/*
 * Runs the cluster pool with fast connection failover against OracleDataSource, which opens
 * sessions of one H2 database and treats each host of the URL's address list as an instance named
 * after the service and its place in the list. A failure is played in two steps: setInstanceDown
 * closes that instance's sessions and refuses new ones, then an ONS notification built by the
 * helpers tells the pool. Each test waits with await until the pool has reacted, then counts
 * connections by the lowercased name that instance() reads back.
 */
package oracle.repackaged.ucp.jdbc.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static oracle.repackaged.ucp.jdbc.PoolDataSourceTest.await;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import oracle.jdbc.pool.OracleDataSource;
import oracle.repackaged.ons.Notification;
import oracle.repackaged.ons.ONS;
import oracle.repackaged.ucp.ConnectionAffinityCallback;
import oracle.repackaged.ucp.admin.UniversalConnectionPoolManagerImpl;
import oracle.repackaged.ucp.jdbc.PoolDataSource;
import oracle.repackaged.ucp.jdbc.PoolDataSourceFactory;

/** Jobs 19 to 22: the cluster pool on the stand-in cluster of two nodes, "<service>1" on node 1 and "<service>2" on node 2. */
public class ClusterTest {

  /**
   * Starts the pool at once, so the initial connections open here, and with both instances up the
   * data source spreads them over both in turn.
   */
  static PoolDataSource clusterPool(String service, int initial, int max) throws Exception {
    PoolDataSource pds = clusterPoolSettings(service, initial, max);
    pds.startPool();
    return pds;
  }

  static PoolDataSource clusterPoolSettings(String service, int initial, int max) throws Exception {
    PoolDataSource pds = PoolDataSourceFactory.getPoolDataSource();
    pds.setConnectionFactoryClassName("oracle.jdbc.pool.OracleDataSource");
    // Two hosts give two instances: service "Fcf" yields "Fcf1" on Fcf-node1 and "Fcf2" on
    // Fcf-node2.
    pds.setURL("jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(HOST=" + service + "-node1)(PORT=1521))"
        + "(ADDRESS=(HOST=" + service + "-node2)(PORT=1521)))(CONNECT_DATA=(SERVICE_NAME=" + service + ")))");
    pds.setUser("sa");
    pds.setPassword("");
    pds.setConnectionPoolName(service);
    pds.setFastConnectionFailoverEnabled(true);
    pds.setONSConfiguration("nodes=localhost:6200");
    pds.setInitialPoolSize(initial);
    pds.setMaxPoolSize(max);
    return pds;
  }

  static String instance(Connection conn) throws SQLException {
    try (ResultSet rs = conn.createStatement().executeQuery("select sys_context('userenv', 'instance_name') from dual")) {
      rs.next();
      // The data source keeps the service's case ("Fcf1"), so lowering it gives the keys the tests
      // use, such as "fcf1".
      return rs.getString(1).toLowerCase();
    }
  }

  static void publish(String type, String body) {
    ONS.publish(new Notification(type, body.getBytes(StandardCharsets.UTF_8)));
  }

  static void serviceEvent(String service, String instance, String status) {
    // The host comes from the instance's last character, so "Fcf1" gives host "fcf-node1"; this
    // holds for single-digit instance numbers only.
    publish("database/event/service", "VERSION=1.0 service=" + service + " instance=" + instance
        + " database=" + service + " host=" + service.toLowerCase() + "-node" + instance.charAt(instance.length() - 1)
        + " status=" + status + " reason=failure");
  }

  static void shares(String service, int first, int second, boolean affinity) {
    // One entry per instance with its percent of the work; shares("Rlb", 80, 20, false) gives Rlb1
    // 80 and Rlb2 20.
    publish("database/event/servicemetrics/" + service.toLowerCase(), "VERSION=1.0 database=" + service + " { "
        + "{instance=" + service + "1 percent=" + first + " flag=GOOD aff=" + affinity + "}"
        + "{instance=" + service + "2 percent=" + second + " flag=GOOD aff=" + affinity + "} }");
  }

  /** The failover history in the pool's statistics. */
  static String history(PoolDataSource pds) {
    return ((OracleJDBCConnectionPoolStatistics) pds.getStatistics()).getFCFProcessingInfo();
  }

  /** Borrows n connections at once and counts them by instance. */
  static Map<String, Integer> instancesOf(PoolDataSource pds, int n) throws Exception {
    Map<String, Integer> count = new TreeMap<String, Integer>();
    List<Connection> all = new ArrayList<Connection>();
    for (int i = 0; i < n; i++) {
      Connection conn = pds.getConnection();
      // Every connection stays held until all n are counted, so n distinct pool connections are
      // seen.
      all.add(conn);
      count.merge(instance(conn), 1, Integer::sum);
    }
    for (Connection conn : all)
      conn.close();
    return count;
  }

  /** Borrows and returns n times, counting the borrows by instance. */
  static Map<String, Integer> borrows(PoolDataSource pds, int n) throws Exception {
    Map<String, Integer> count = new TreeMap<String, Integer>();
    for (int i = 0; i < n; i++)
      try (Connection conn = pds.getConnection()) {
        count.merge(instance(conn), 1, Integer::sum);
      }
    return count;
  }

  @Test
  public void serviceDownClosesOneInstanceAndUpOpensItAgain() throws Exception {
    PoolDataSource pds = clusterPool("Fcf", 4, 6);
    Map<String, Connection> borrowed = new TreeMap<String, Connection>();
    // Keeps the first connection seen on each instance and returns duplicates; with the initial
    // four alternating, both instances should appear.
    for (int i = 0; i < 4; i++) {
      Connection conn = pds.getConnection();
      if (borrowed.putIfAbsent(instance(conn), conn) != null)
        conn.close();
    }
    Connection borrowedOnFirst = borrowed.get("fcf1");
    Connection borrowedOnSecond = borrowed.get("fcf2");
    final int total = pds.getStatistics().getTotalConnectionsCount();

    // The instance goes down before the event, so its sessions are already closed when the pool
    // reacts.
    OracleDataSource.setInstanceDown("Fcf1", true);
    serviceEvent("Fcf", "Fcf1", "down");
    // Two of the four initial connections are on fcf1, so the total falls by two.
    await(() -> pds.getStatistics().getTotalConnectionsCount() == total - 2);
    assertTrue(borrowedOnFirst.isClosed());
    assertEquals("fcf2", instance(borrowedOnSecond));
    borrowedOnSecond.close();
    assertEquals(Map.of("fcf2", total - 2), instancesOf(pds, total - 2));

    OracleDataSource.setInstanceDown("Fcf1", false);
    serviceEvent("Fcf", "Fcf1", "up");
    // The failover history records each event the pool has processed, so this waits until the up
    // event is handled.
    await(() -> history(pds).contains("<Type:SERVICE_UP>"));
    // Borrowing every connection at once reaches those the pool opened on fcf1 after the up event.
    assertTrue(instancesOf(pds, pds.getStatistics().getTotalConnectionsCount()).containsKey("fcf1"));
    assertTrue(history(pds), history(pds).contains("<Type:SERVICE_DOWN> <Service:\"Fcf\"> <Instance:\"fcf1\">"));
  }

  @Test
  public void poolStartsAfterAFailedStart() throws Exception {
    PoolDataSource pds = clusterPoolSettings("Restart", 2, 2);
    OracleDataSource.setInstanceDown("Restart1", true);
    OracleDataSource.setInstanceDown("Restart2", true);
    try {
      pds.startPool();
      fail("no instance is up");
    } catch (SQLException e) {
      // With neither instance accepting connections startPool fails, and the test expects error
      // code 0.
      assertEquals(0, e.getErrorCode());
    }
    OracleDataSource.setInstanceDown("Restart1", false);
    OracleDataSource.setInstanceDown("Restart2", false);
    pds.startPool();
    assertEquals(2, pds.getAvailableConnectionsCount());
  }

  @Test
  public void unregisteredCallbackIsNoLongerCalled() throws Exception {
    clusterPool("Unreg", 1, 1);
    // The manager returns the started pool by name, and that pool is used as the failover
    // callback.
    RACCallback pool = (RACCallback) UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager()
        .getConnectionPool("Unreg");
    RACManagerImpl manager = new RACManagerImpl();
    manager.registerRACCallback(pool);
    assertEquals("Unreg", manager.getRACCallback().getPoolName());
    manager.unregisterRACCallback(pool);
    // After unregistering, the test expects getRACCallback to return some other callback, not null
    // and not this pool.
    assertNotEquals("Unreg", manager.getRACCallback().getPoolName());
  }

  @Test
  public void nodeDownClosesTheConnectionsOnThatHost() throws Exception {
    PoolDataSource pds = clusterPool("Host", 4, 4);
    OracleDataSource.setInstanceDown("Host2", true);
    // The host is the second URL address in lower case, so only connections on Host2 should close.
    publish("database/event/host", "VERSION=1.0 host=host-node2 status=nodedown");
    // The four initial connections alternate, so two remain, all on host1.
    await(() -> pds.getStatistics().getTotalConnectionsCount() == 2);
    assertEquals(Map.of("host1", 2), instancesOf(pds, 2));
  }

  @Test
  public void laterUpEventRebalancesAgain() throws Exception {
    PoolDataSource pds = clusterPool("Rebal", 4, 4);
    OracleDataSource.setInstanceDown("Rebal1", true);
    serviceEvent("Rebal", "Rebal1", "down");
    await(() -> pds.getStatistics().getTotalConnectionsCount() == 2);
    // With one instance left, the pool opens up to its maximum of four, all on rebal2.
    assertEquals(Map.of("rebal2", 4), instancesOf(pds, 4));

    // the first up comes while the instance still refuses connections: what it opens lands on the other
    serviceEvent("Rebal", "Rebal1", "up");
    await(() -> history(pds).contains("SERVICE_UP"));
    // Waits until the pool is back at four connections before the instance returns, so the next up
    // event starts from a full pool.
    await(() -> pds.getStatistics().getTotalConnectionsCount() == 4);
    OracleDataSource.setInstanceDown("Rebal1", false);
    serviceEvent("Rebal", "Rebal1", "up");
    // Retries until four connections held at once include one on rebal1.
    await(() -> instancesOf(pds, 4).containsKey("rebal1"));
  }

  @Test
  public void borrowsFollowTheLoadBalancingShares() throws Exception {
    PoolDataSource pds = clusterPool("Rlb", 6, 8);
    shares("Rlb", 80, 20, false);
    // Waits until the metrics reach the pool, seen as more than 60 of 100 single borrows going to
    // rlb1.
    await(() -> borrows(pds, 100).getOrDefault("rlb1", 0) > 60);
    Map<String, Integer> count = borrows(pds, 300);
    // Accepts 181 to 284 of 300 borrows on rlb1, about 60 to 95 percent, as following the 80
    // percent share with some spread.
    assertTrue(count.toString(), count.get("rlb1") > 180 && count.get("rlb1") < 285);
    assertTrue(((OracleJDBCConnectionPoolStatistics) pds.getStatistics()).getSuccessfulRCLBBasedBorrowCount() > 0);

    // a new ONS configuration on the running pool restarts failover, and the next connection
    // opened starts load balancing again
    pds.setONSConfiguration("nodes=localhost:6300");
    // Holds seven at once, one more than the initial six, so a new connection is opened unless the
    // pool has grown already.
    instancesOf(pds, 7);
    await(() -> {
      // The shares are published again on every try until single borrows follow them, now with 90
      // percent on rlb2.
      shares("Rlb", 10, 90, false);
      return borrows(pds, 100).getOrDefault("rlb2", 0) > 60;
    });
  }

  /**
   * Affinity callback that keeps whatever context the pool hands it and reports the policy it was
   * built with.
   */
  static class Session implements ConnectionAffinityCallback {
    final AffinityPolicy policy;
    Object context;

    Session(AffinityPolicy policy) {
      this.policy = policy;
    }

    public boolean setConnectionAffinityContext(Object context) {
      this.context = context;
      return true;
    }

    public Object getConnectionAffinityContext() {
      return context;
    }

    public void setAffinityPolicy(AffinityPolicy policy) {
    }

    public AffinityPolicy getAffinityPolicy() {
      return policy;
    }
  }

  /** Borrows five connections at once for a session of the policy: all on the session's instance. */
  static void sessionSticksToItsInstance(String service, ConnectionAffinityCallback.AffinityPolicy policy,
      boolean affinityHint) throws Exception {
    PoolDataSource pds = clusterPool(service, 2, 10);
    shares(service, 50, 50, affinityHint);
    // Waits until single borrows reach both instances, so either one can become the session's
    // instance.
    await(() -> borrows(pds, 10).size() == 2);
    // Registered only after both instances serve, so the first borrow below picks one and sets the
    // session's context.
    pds.registerConnectionAffinityCallback(new Session(policy));

    List<Connection> held = new ArrayList<Connection>();
    Connection first = pds.getConnection();
    held.add(first);
    String sticky = instance(first);
    for (int i = 0; i < 4; i++) {
      Connection conn = pds.getConnection();
      held.add(conn);
      // Each of the four later borrows, made while all are held, must land on the first borrow's
      // instance.
      assertEquals(sticky, instance(conn));
    }
    OracleJDBCConnectionPoolStatistics stats = (OracleJDBCConnectionPoolStatistics) pds.getStatistics();
    // No affinity borrow fell back, and at least the four later borrows count as affinity-based.
    assertEquals(0, stats.getFailedAffinityBasedBorrowCount());
    assertTrue(stats.getSuccessfulAffinityBasedBorrowCount() >= 4);
    for (Connection conn : held)
      conn.close();
  }

  static class Partition extends Session implements DataBasedConnectionAffinityCallback {
    Partition() {
      super(AffinityPolicy.DATA_BASED_AFFINITY);
    }

    public boolean setDataKey(Object dataKey) {
      return true;
    }

    public int getPartitionId() {
      return 0;
    }
  }

  /**
   * The timeout bounds the test if a borrow below waits instead of failing.
   */
  @Test(timeout = 20000)
  public void dataAffinityBorrowEndsWhenNoInstanceCanServeIt() throws Exception {
    PoolDataSource pds = clusterPool("Data", 2, 2);
    shares("Data", 50, 50, false);
    await(() -> borrows(pds, 10).size() == 2);
    // One second of waiting, so the third borrow fails soon once both connections are out.
    pds.setConnectionWaitTimeout(1);
    pds.registerConnectionAffinityCallback(new Partition());
    Connection first = pds.getConnection();
    Connection second = pds.getConnection();
    try {
      pds.getConnection();
      fail("both connections are borrowed");
    } catch (SQLException e) {
      assertEquals(28, e.getErrorCode());
    }
    first.close();
    second.close();

    for (String instance : new String[] { "Data1", "Data2" }) {
      OracleDataSource.setInstanceDown(instance, true);
      serviceEvent("Data", instance, "down");
    }
    await(() -> pds.getStatistics().getTotalConnectionsCount() == 0);
    try {
      pds.getConnection();
      fail("no instance is up");
    } catch (SQLException e) {
      assertEquals(29, e.getErrorCode());
    }
  }

  @Test
  public void webSessionSticksToItsInstance() throws Exception {
    sessionSticksToItsInstance("Aff", ConnectionAffinityCallback.AffinityPolicy.WEBSESSION_BASED_AFFINITY, true);
  }

  @Test
  public void transactionSticksToItsInstance() throws Exception {
    sessionSticksToItsInstance("Tx", ConnectionAffinityCallback.AffinityPolicy.TRANSACTION_BASED_AFFINITY, false);
  }

  @Test
  public void invalidOnsConfigurationIsRefused() throws Exception {
    try {
      // A configuration that names no nodes is set on a running pool, and the test expects an
      // SQLException.
      clusterPool("Nons", 1, 1).setONSConfiguration("nodes=");
      fail("an ONS configuration names its nodes");
    } catch (SQLException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Cannot start the ONS client"));
    }
  }
}
