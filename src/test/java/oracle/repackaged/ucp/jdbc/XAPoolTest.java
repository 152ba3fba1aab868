/*
 * Borrows an XA connection, commits one insert in a one-phase global transaction, and checks the
 * pool's borrowed and available counts before and after the return and that the row is seen on the
 * next borrow.
 */
package oracle.repackaged.ucp.jdbc;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Statement;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.Test;

/** Job 2: XA pooled connections. */
public class XAPoolTest {

  static PoolXADataSource newXAPool(String db) throws Exception {
    PoolXADataSource xds = PoolDataSourceFactory.getPoolXADataSource();
    xds.setConnectionFactoryClassName("org.h2.jdbcx.JdbcDataSource");
    // DB_CLOSE_DELAY=-1 keeps H2's in-memory database, and so table t, alive while no session is
    // open.
    xds.setURL("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1");
    xds.setUser("sa");
    xds.setPassword("");
    xds.setConnectionPoolName(db);
    return xds;
  }

  @Test
  public void borrowsUsesAndReturnsAnXAConnection() throws Exception {
    PoolXADataSource xds = newXAPool("job2");

    XAConnection xac = xds.getXAConnection();
    XAResource res = xac.getXAResource();
    Xid xid = new Xid() {
      public int getFormatId() { return 1; }
      public byte[] getGlobalTransactionId() { return new byte[] { 1 }; }
      public byte[] getBranchQualifier() { return new byte[] { 2 }; }
    };
    Connection conn = xac.getConnection();
    try (Statement st = conn.createStatement()) {
      // The table is created before res.start, outside the global transaction branch.
      st.execute("create table t(id int)");
      res.start(xid, XAResource.TMNOFLAGS);
      st.execute("insert into t values (7)");
      res.end(xid, XAResource.TMSUCCESS);
      // The true flag asks for a one-phase commit, so no prepare call is needed.
      res.commit(xid, true);
    }
    assertEquals(1, xds.getBorrowedConnectionsCount());
    // Closing the XAConnection, not its Connection handle, returns it: borrowed goes from 1 to 0
    // and available to 1.
    xac.close();
    assertEquals(0, xds.getBorrowedConnectionsCount());
    assertEquals(1, xds.getAvailableConnectionsCount());

    XAConnection again = xds.getXAConnection();
    try (Statement st = again.getConnection().createStatement();
         java.sql.ResultSet rs = st.executeQuery("select count(*) from t where id = 7")) {
      rs.next();
      assertEquals(1, rs.getInt(1));
    }
    again.close();
  }
}
