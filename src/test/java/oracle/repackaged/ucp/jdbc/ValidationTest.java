/*
 * Checks that the pool opens a fresh session instead of lending one again, whether that one was
 * marked invalid or its session died while idle and the select 1 validation on borrow catches it.
 */
package oracle.repackaged.ucp.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;

import org.junit.Test;

/** Job 10: validation on borrow, and a connection marked invalid. */
public class ValidationTest {

  @Test
  public void invalidConnectionIsNotReused() throws Exception {
    PoolDataSource pds = PoolDataSourceTest.newPool("org.h2.Driver", "job10invalid");
    // With room for only one connection, the next borrow must use this slot again, so a different
    // session id shows the invalid connection was replaced and not reused.
    pds.setMaxPoolSize(1);
    Connection conn = pds.getConnection();
    int session = PoolDataSourceTest.sessionId(conn);
    assertTrue(((ValidConnection) conn).isValid());
    ((ValidConnection) conn).setInvalid();
    conn.close();
    conn = pds.getConnection();
    assertNotEquals(session, PoolDataSourceTest.sessionId(conn));
    conn.close();
  }

  @Test
  public void deadConnectionIsReplacedOnBorrow() throws Exception {
    PoolDataSource pds = PoolDataSourceTest.newPool("org.h2.Driver", "job10dead");
    pds.setInitialPoolSize(2);
    pds.setValidateConnectionOnBorrow(true);
    pds.setSQLForValidateConnection("select 1");
    Connection first = pds.getConnection();
    Connection second = pds.getConnection();
    int dead = PoolDataSourceTest.sessionId(second);
    second.close();
    // The first session, still borrowed, kills the idle second one, so the next borrow can only
    // get the dead connection, fail its select 1 and open a new session.
    assertTrue(first.createStatement().executeQuery("select abort_session(" + dead + ")").next());

    Connection conn = pds.getConnection();
    assertNotEquals(dead, PoolDataSourceTest.sessionId(conn));
    assertFalse(conn.isClosed());
    conn.close();
    first.close();
  }
}
