/*
 * Holds helpers that the other pool tests share: creating a pool data source on a named in-memory
 * H2 database, polling a condition, and reading a connection's H2 session id. It also tests
 * borrowing through a driver and through a data source class, use of a closed prepared statement,
 * and creating the pool again after a failed first creation.
 */
package oracle.repackaged.ucp.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Callable;

import org.junit.Test;

/** Job 1: borrow, use and return connections through the pool data source. */
public class PoolDataSourceTest {

  public static PoolDataSource newPool(String factory, String db) throws Exception {
    PoolDataSource pds = PoolDataSourceFactory.getPoolDataSource();
    pds.setConnectionFactoryClassName(factory);
    // The database name also names the pool, and DB_CLOSE_DELAY=-1 keeps the database alive with
    // no connection open, so each test with its own name gets its own database and pool.
    pds.setURL("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1");
    pds.setUser("sa");
    pds.setPassword("");
    pds.setConnectionPoolName(db);
    return pds;
  }

  /** Waits up to 5 s for the condition to hold, then asserts it. */
  public static void await(Callable<Boolean> condition) throws Exception {
    // Polls every 100 ms up to 50 times, then calls the condition once more for the assertion.
    for (int i = 0; i < 50 && !condition.call(); i++)
      Thread.sleep(100);
    assertTrue(condition.call());
  }

  /** The H2 session of a borrowed connection: a new one for each physical connection. */
  public static int sessionId(Connection conn) throws Exception {
    try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select session_id()")) {
      rs.next();
      return rs.getInt(1);
    }
  }

  private void borrowUseReturn(PoolDataSource pds) throws Exception {
    pds.setInitialPoolSize(1);
    pds.setMaxPoolSize(2);
    Connection conn = pds.getConnection();
    try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select 6 * 7")) {
      rs.next();
      assertEquals(42, rs.getInt(1));
    }
    assertEquals(1, pds.getBorrowedConnectionsCount());
    // Borrows with explicit credentials equal to the defaults, growing the pool from its initial 1
    // to its maximum of 2.
    Connection second = pds.getConnection("sa", "");
    assertEquals(2, pds.getBorrowedConnectionsCount());
    second.close();
    conn.close();
    assertEquals(0, pds.getBorrowedConnectionsCount());
    // Both returned connections stay idle in the pool, giving 2 available and 0 borrowed.
    assertEquals(2, pds.getAvailableConnectionsCount());
  }

  @Test
  public void borrowsThroughADriver() throws Exception {
    borrowUseReturn(newPool("org.h2.Driver", "job1driver"));
  }

  @Test
  public void borrowsThroughADataSource() throws Exception {
    borrowUseReturn(newPool("org.h2.jdbcx.JdbcDataSource", "job1ds"));
  }

  @Test
  public void closedPreparedStatementRefusesAQuery() throws Exception {
    try (Connection conn = newPool("org.h2.Driver", "job1ps").getConnection()) {
      PreparedStatement ps = conn.prepareStatement("select 1");
      ps.close();
      ps.executeQuery();
      fail("the statement is closed");
    } catch (SQLException e) {
      // The test expects error code 31 for a query on the closed statement.
      assertEquals(31, e.getErrorCode());
    }
  }

  @Test
  public void poolIsCreatedAgainAfterAFailedCreation() throws Exception {
    PoolDataSource pds = newPool("org.h2.Driver", "job1retry");
    // A harvest maximum of 0 makes the first borrow fail with error code 0. Setting it to 1
    // afterwards must let the next borrow build the pool, so the failed creation must not block a
    // retry.
    pds.setConnectionHarvestMaxCount(0);
    try {
      pds.getConnection();
      fail("the pool refuses a harvest maximum of 0");
    } catch (SQLException e) {
      assertEquals(0, e.getErrorCode());
    }
    pds.setConnectionHarvestMaxCount(1);
    pds.getConnection().close();
    assertEquals(1, pds.getAvailableConnectionsCount());
  }
}
