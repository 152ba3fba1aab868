/*
 * Borrows three connections from a pool with initial size 1 and maximum 5, returns one, checks the
 * counts and statistics, then closes the other two.
 */
package oracle.repackaged.ucp.jdbc;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import org.junit.Test;

/** Job 11: the pool's statistics after a known sequence. */
public class StatisticsTest {

  @Test
  public void countsFollowBorrowsAndReturns() throws Exception {
    PoolDataSource pds = PoolDataSourceTest.newPool("org.h2.Driver", "job11");
    pds.setInitialPoolSize(1);
    pds.setMaxPoolSize(5);
    Connection a = pds.getConnection();
    Connection b = pds.getConnection();
    Connection c = pds.getConnection();
    c.close();

    JDBCConnectionPoolStatistics stats = pds.getStatistics();
    assertEquals(2, pds.getBorrowedConnectionsCount());
    assertEquals(1, pds.getAvailableConnectionsCount());
    // Three physical connections exist, 2 borrowed and 1 idle, each created for a borrow, which
    // leaves 5 - 3 = 2 of capacity.
    assertEquals(3, stats.getTotalConnectionsCount());
    assertEquals(3, stats.getConnectionsCreatedCount());
    assertEquals(3, stats.getPeakConnectionsCount());
    assertEquals(2, stats.getRemainingPoolCapacityCount());
    assertEquals(3, stats.getCumulativeConnectionBorrowedCount());
    assertEquals(1, stats.getCumulativeConnectionReturnedCount());
    a.close();
    b.close();
  }
}
