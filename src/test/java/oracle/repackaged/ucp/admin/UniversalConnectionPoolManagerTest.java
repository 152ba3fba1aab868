/*
 * Drives pools through the shared pool manager by name: stop and start, refresh, recycle, purge
 * and destroy, each checked against the data source or the pool's lifecycle state. It also checks
 * that metrics collection publishes a pool's counts as sensors on a metrics console noun and
 * removes them when stopped. Further checks cover the manager's log level reaching the library
 * loggers, and the log formatter printing a local timestamp and filling message placeholders by
 * index.
 */
package oracle.repackaged.ucp.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

import oracle.dms.console.DMSConsole;
import oracle.dms.instrument.NounIntf;
import oracle.dms.instrument.State;
import oracle.repackaged.ucp.UniversalConnectionPool;
import oracle.repackaged.ucp.UniversalConnectionPoolLifeCycleState;
import oracle.repackaged.ucp.jdbc.PoolDataSource;
import oracle.repackaged.ucp.jdbc.PoolDataSourceTest;
import oracle.repackaged.ucp.util.logging.UCPFormatter;

/** Jobs 14, 16 and 17: the pool manager, metrics and the log level. */
public class UniversalConnectionPoolManagerTest {

  static UniversalConnectionPoolManager manager() throws Exception {
    return UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager();
  }

  @Test
  public void managerDrivesAPoolByName() throws Exception {
    PoolDataSource pds = PoolDataSourceTest.newPool("org.h2.Driver", "job14");
    pds.setInitialPoolSize(2);
    Connection conn = pds.getConnection();
    // The H2 session id identifies the physical connection, so a different id after refresh shows
    // the pool replaced its connections.
    int session = PoolDataSourceTest.sessionId(conn);
    conn.close();
    UniversalConnectionPoolManager mgr = manager();
    UniversalConnectionPool pool = mgr.getConnectionPool("job14");
    assertTrue(Arrays.asList(mgr.getConnectionPoolNames()).contains("job14"));

    mgr.stopConnectionPool("job14");
    assertEquals(UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_STOPPED, pool.getLifeCycleState());
    mgr.startConnectionPool("job14");
    assertEquals(UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_RUNNING, pool.getLifeCycleState());

    mgr.refreshConnectionPool("job14");
    conn = pds.getConnection();
    assertNotEquals(session, PoolDataSourceTest.sessionId(conn));
    conn.close();
    mgr.recycleConnectionPool("job14");
    // After purge no idle connection remains, even though the last borrowed connection was
    // returned before refresh and recycle ran.
    mgr.purgeConnectionPool("job14");
    assertEquals(0, pds.getAvailableConnectionsCount());

    mgr.destroyConnectionPool("job14");
    assertFalse(Arrays.asList(mgr.getConnectionPoolNames()).contains("job14"));
  }

  @Test
  public void metricsFollowThePool() throws Exception {
    PoolDataSource pds = PoolDataSourceTest.newPool("org.h2.Driver", "job16");
    pds.setMaxPoolSize(5);
    // This connection is never closed, so after the second borrow below two are out at once.
    pds.getConnection();
    UniversalConnectionPoolManager mgr = manager();
    // A 1 s update interval, while the loop below polls up to 30 times at 100 ms, about 3 s, for
    // the sensor to catch up.
    mgr.setMetricUpdateInterval(1);
    mgr.startMetricsCollection("job16");
    pds.getConnection();

    NounIntf noun = DMSConsole.getConsole().getNounFactory().get("/UCP_METRIC/job16");
    State borrowed = (State) noun.getSensor("BorrowedConnectionsCount");
    for (int i = 0; i < 30 && borrowed.getValue() != 2; i++)
      Thread.sleep(100);
    assertEquals(2, borrowed.getValue());
    assertEquals(2, ((State) noun.getSensor("TotalConnectionsCount")).getValue());
    // Remaining capacity is the maximum of 5 less the 2 connections in the pool, giving 3.
    assertEquals(3, ((State) noun.getSensor("RemainingPoolCapacityCount")).getValue());

    mgr.stopMetricsCollection("job16");
    // Stopping collection removes the sensors from the noun, so the lookup returns null.
    assertEquals(null, noun.getSensor("BorrowedConnectionsCount"));
  }

  @Test
  public void logLevelReachesTheLibraryLoggers() throws Exception {
    UniversalConnectionPoolManager mgr = manager();
    try {
      mgr.setLogLevel(Level.FINE);
      assertEquals(Level.FINE, mgr.getLogLevel());
      assertTrue(Logger.getLogger("oracle.repackaged.ucp.jdbc.PoolDataSourceImpl").isLoggable(Level.FINE));
    } finally {
      // Reset to INFO in finally so that a failed assertion does not leave FINE logging on for
      // later tests, and afterwards FINE must no longer be loggable.
      mgr.setLogLevel(Level.INFO);
    }
    assertFalse(Logger.getLogger("oracle.repackaged.ucp.jdbc.PoolDataSourceImpl").isLoggable(Level.FINE));
  }

  @Test
  public void formatterPrintsTheHourOfDayAndEachParameterInItsPlace() {
    // The placeholders are out of order: {1} takes the second parameter and {0} the first, giving
    // "pool main has 3 connections".
    LogRecord record = new LogRecord(Level.INFO, "pool {1} has {0} connections");
    record.setParameters(new Object[] { 3, "main" });
    // The time is built in the system zone so that the printed local timestamp matches on any
    // machine, and 15:30 checks that the hour is printed on a 24-hour clock.
    record.setMillis(LocalDateTime.of(2026, 12, 13, 15, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    String line = new UCPFormatter().format(record);
    assertTrue(line, line.startsWith("2026-12-13T15:30:00.000"));
    assertTrue(line, line.endsWith(" pool main has 3 connections\n"));

    // A parameter with no placeholder is dropped and the message is printed as it is.
    record = new LogRecord(Level.INFO, "no placeholder");
    record.setParameters(new Object[] { "extra" });
    assertTrue(new UCPFormatter().format(record).endsWith(" no placeholder\n"));
  }
}
