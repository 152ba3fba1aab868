/*
 * Checks the pool's background timeouts and limits on an H2 pool whose timeout check runs every
 * second. It covers harvesting, reclaiming abandoned and time-to-live connections, closing
 * inactive connections down to the minimum, stopping refill when the database is gone, waiting for
 * a returned connection, failing when the pool stays exhausted, and retiring connections past a
 * reuse count or time. Tests that wait on background checks poll the borrowed or total count for
 * up to 5 s instead of sleeping a fixed time.
 */
package oracle.repackaged.ucp.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import oracle.repackaged.ucp.NoAvailableConnectionsException;

/** Jobs 4 to 9: harvesting, the timeouts, the wait for a connection, and reuse limits. */
public class TimeoutsTest {

  static PoolDataSource pool(String db) throws Exception {
    PoolDataSource pds = PoolDataSourceTest.newPool("org.h2.Driver", db);
    // A one-second check interval keeps each timeout well inside the 5 s polling window.
    pds.setTimeoutCheckInterval(1);
    return pds;
  }

  /** Waits up to 5 s for the pool's borrowed count to reach the expected value. */
  static void awaitBorrowed(PoolDataSource pds, int expected) throws Exception {
    PoolDataSourceTest.await(() -> pds.getBorrowedConnectionsCount() == expected);
    assertEquals(expected, pds.getBorrowedConnectionsCount());
  }

  @Test
  public void harvestReclaimsHarvestableConnectionsOnly() throws Exception {
    PoolDataSource pds = pool("job4");
    pds.setInitialPoolSize(3);
    pds.setMaxPoolSize(3);
    // Three connections are borrowed below and kept is marked not harvestable, so harvesting must
    // reclaim the other two and leave 1 borrowed.
    pds.setConnectionHarvestTriggerCount(1);
    pds.setConnectionHarvestMaxCount(3);
    AtomicInteger cleanups = new AtomicInteger();
    Connection kept = pds.getConnection();
    ((HarvestableConnection) kept).setConnectionHarvestable(false);
    Connection first = pds.getConnection();
    ((HarvestableConnection) first).registerConnectionHarvestingCallback(() -> cleanups.incrementAndGet() > 0);
    pds.getConnection();

    awaitBorrowed(pds, 1);
    assertEquals(1, cleanups.get());
    // The kept connection must still run a query after the harvest.
    assertTrue(kept.createStatement().execute("select 1"));
  }

  @Test
  public void abandonedConnectionIsReclaimedUnlessItsCallbackKeepsIt() throws Exception {
    PoolDataSource pds = pool("job5");
    // Both connections are borrowed and left idle. After 1 s the one without a callback is
    // reclaimed, while the one whose callback returns true stays, so 1 remains borrowed.
    pds.setAbandonedConnectionTimeout(1);
    AtomicInteger calls = new AtomicInteger();
    Connection keptByCallback = pds.getConnection();
    ((ConnectionWithAbandonedTimeout) keptByCallback)
        .registerAbandonedConnectionTimeoutCallback(() -> calls.incrementAndGet() > 0);
    pds.getConnection();

    awaitBorrowed(pds, 1);
    assertTrue(calls.get() > 0);
    assertEquals(1, pds.getStatistics().getAbandonedConnectionsCount());
  }

  @Test
  public void callbacksDoNotOutliveTheBorrow() throws Exception {
    PoolDataSource pds = pool("job5reuse");
    // With a maximum of 1 the second pass gets the same connection, so registering both callbacks
    // again checks that the first borrow's callbacks went away on return.
    pds.setMaxPoolSize(1);
    for (int i = 0; i < 2; i++) {
      Connection conn = pds.getConnection();
      ((ConnectionWithAbandonedTimeout) conn).registerAbandonedConnectionTimeoutCallback(() -> true);
      ((ConnectionWithTimeToLiveTimeout) conn).registerTimeToLiveConnectionTimeoutCallback(() -> true);
      conn.close();
    }
  }

  @Test
  public void timeToLiveReclaimsANonHarvestableConnection() throws Exception {
    PoolDataSource pds = pool("job6");
    pds.setTimeToLiveConnectionTimeout(1);
    AtomicInteger calls = new AtomicInteger();
    Connection conn = pds.getConnection();
    ((HarvestableConnection) conn).setConnectionHarvestable(false);
    ((ConnectionWithTimeToLiveTimeout) conn)
        .registerTimeToLiveConnectionTimeoutCallback(() -> calls.incrementAndGet() < 0);

    awaitBorrowed(pds, 0);
    assertEquals(1, calls.get());
  }

  @Test
  public void inactiveConnectionsCloseDownToTheMinimum() throws Exception {
    PoolDataSource pds = pool("job7");
    pds.setInitialPoolSize(3);
    pds.setMinPoolSize(1);
    pds.setInactiveConnectionTimeout(1);
    pds.getConnection().close();
    // With 3 initial connections and a minimum of 1, idle connections close after the 1 s
    // inactivity timeout until the total is 1.
    PoolDataSourceTest.await(() -> pds.getStatistics().getTotalConnectionsCount() == 1);
    assertEquals(1, pds.getStatistics().getTotalConnectionsCount());
  }

  /** CPU time, in ms, of the pool's worker threads. */
  static long workerCpuMillis() {
    ThreadMXBean threads = ManagementFactory.getThreadMXBean();
    long nanos = 0;
    for (ThreadInfo info : threads.dumpAllThreads(false, false))
      if (info.getThreadName().startsWith("UCP-worker-thread-"))
        nanos += Math.max(0, threads.getThreadCpuTime(info.getThreadId()));
    return nanos / 1000000;
  }

  @Test
  public void refillStopsWhenTheDatabaseRefusesConnections() throws Exception {
    // Creates the database first with a plain driver connection, because the pool's URL uses
    // IFEXISTS=TRUE and would otherwise be refused.
    DriverManager.getConnection("jdbc:h2:mem:job7gone;DB_CLOSE_DELAY=-1", "sa", "").close();
    PoolDataSource pds = pool("job7gone");
    pds.setURL("jdbc:h2:mem:job7gone;IFEXISTS=TRUE");
    pds.setMinPoolSize(1);
    pds.setInactiveConnectionTimeout(1);
    try (Connection conn = pds.getConnection()) {
      // Shutting the database down means every new connection is refused under IFEXISTS=TRUE,
      // while the pool still wants its minimum of 1.
      conn.createStatement().execute("shutdown");
    }
    Thread.sleep(2500);
    long before = workerCpuMillis();
    Thread.sleep(1000);
    // After 2.5 s to settle, the worker threads may use less than 500 ms of CPU over the next
    // second, so refilling must back off instead of spinning.
    assertTrue(workerCpuMillis() - before < 500);
  }

  @Test
  public void waiterIsServedWhenAConnectionComesBack() throws Exception {
    PoolDataSource pds = pool("job8");
    pds.setMaxPoolSize(1);
    pds.setConnectionWaitTimeout(3);
    Connection held = pds.getConnection();
    // Returns the only connection after 300 ms, well inside the 3 s wait, so the borrow below must
    // be served by it.
    new Thread(() -> {
      try {
        Thread.sleep(300);
        held.close();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }).start();
    pds.getConnection().close();
  }

  @Test
  public void exhaustedPoolGivesNoAvailableConnection() throws Exception {
    PoolDataSource pds = pool("job8none");
    pds.setMaxPoolSize(1);
    pds.setConnectionWaitTimeout(1);
    pds.getConnection();
    try {
      pds.getConnection();
      fail("the pool is exhausted");
    } catch (SQLException e) {
      // The single connection stays held, so after the 1 s wait the borrow fails with error code
      // 28, caused by NoAvailableConnectionsException.
      assertEquals(28, e.getErrorCode());
      assertTrue(e.getCause() instanceof NoAvailableConnectionsException);
    }
  }

  @Test
  public void connectionIsNotReusedPastItsCountOrTime() throws Exception {
    PoolDataSource pds = pool("job9");
    pds.setMaxPoolSize(1);
    // With a reuse count of 2 the first two borrows share a session, and the third gets a new
    // physical connection.
    pds.setMaxConnectionReuseCount(2);
    Connection conn = pds.getConnection();
    int session = PoolDataSourceTest.sessionId(conn);
    conn.close();
    conn = pds.getConnection();
    assertEquals(session, PoolDataSourceTest.sessionId(conn));
    conn.close();
    conn = pds.getConnection();
    int third = PoolDataSourceTest.sessionId(conn);
    assertNotEquals(session, third);
    conn.close();

    // Clears the count limit to 0 and sets a reuse time of 1 s, so holding the connection for 1.1
    // s makes the next borrow open a new session.
    pds.setMaxConnectionReuseCount(0);
    pds.setMaxConnectionReuseTime(1);
    conn = pds.getConnection();
    Thread.sleep(1100);
    conn.close();
    conn = pds.getConnection();
    assertNotEquals(third, PoolDataSourceTest.sessionId(conn));
    conn.close();
  }
}
