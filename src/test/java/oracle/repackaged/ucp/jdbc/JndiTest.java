/*
 * Checks that a pool data source and an XA pool data source survive a JNDI round trip. The
 * reference from getReference is turned back into an object by getObjectInstance, and the copy
 * must keep its settings and hand out working connections.
 */
package oracle.repackaged.ucp.jdbc;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.sql.XAConnection;

import org.junit.Test;

/** Job 12: a data source rebuilt from its JNDI reference works with its settings. */
public class JndiTest {

  static Object rebuild(Object ds) throws Exception {
    Reference ref = ((Referenceable) ds).getReference();
    // Name, context and environment are null, so the reference alone must carry every setting.
    return new PoolDataSourceImpl().getObjectInstance(ref, null, null, null);
  }

  @Test
  public void plainDataSourceRoundTrip() throws Exception {
    PoolDataSource pds = PoolDataSourceTest.newPool("org.h2.Driver", "job12");
    pds.setMaxPoolSize(4);
    pds.setConnectionProperty("flags", "a=b");
    // A value holding a comma and a space must come back unchanged.
    pds.setConnectionProperty("list", "x, y");
    // This factory property runs SET @X=42 as H2 opens a connection, so reading @X through the
    // copy shows that factory properties made the trip.
    pds.setConnectionFactoryProperty("INIT", "SET @X=42");

    PoolDataSource copy = (PoolDataSource) rebuild(pds);
    assertEquals(4, copy.getMaxPoolSize());
    assertEquals("a=b", copy.getConnectionProperty("flags"));
    assertEquals("x, y", copy.getConnectionProperty("list"));
    try (Connection conn = copy.getConnection();
         ResultSet rs = conn.createStatement().executeQuery("select @X")) {
      rs.next();
      assertEquals(42, rs.getInt(1));
    }
  }

  @Test
  public void xaDataSourceRoundTrip() throws Exception {
    PoolXADataSource copy = (PoolXADataSource) rebuild(XAPoolTest.newXAPool("job12xa"));
    XAConnection xac = copy.getXAConnection();
    assertEquals(1, copy.getBorrowedConnectionsCount());
    xac.close();
  }
}
