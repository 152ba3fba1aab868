/*
 * Checks three message paths: the code and text of a failed labeled borrow, the description the
 * manager's MBean gives an operation over JMX, and that rethrowing a pool exception keeps its
 * code, subtype and message.
 */
package oracle.repackaged.ucp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

import org.junit.Test;

import oracle.repackaged.ucp.NoAvailableConnectionsException;
import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.jdbc.PoolDataSource;
import oracle.repackaged.ucp.jdbc.PoolDataSourceTest;

/** Job 13: the pool's errors, and its JMX descriptions, carry their text from the message bundle. */
public class UCPMessagesTest {

  @Test
  public void labeledBorrowWithoutCallbackTellsWhy() throws Exception {
    PoolDataSource pds = PoolDataSourceTest.newPool("org.h2.Driver", "messages");
    Properties labels = new Properties();
    labels.setProperty("color", "red");
    // Labels need a labeling callback and none is registered, so the borrow must throw.
    try (Connection conn = pds.getConnection(labels)) {
      fail("a labeled borrow needs a labeling callback");
    } catch (SQLException e) {
      assertEquals(29, e.getErrorCode());
      // The SQLException's message wraps the pool exception's class name and its bundle text.
      assertEquals("Cannot get a connection: oracle.repackaged.ucp.UniversalConnectionPoolException: "
          + "No connection labeling callback is registered", e.getMessage());
    }
  }

  @Test
  public void managerMBeanDescribesItsOperations() throws Exception {
    // Borrows and returns once so that a pool is running before the manager MBean is looked up.
    PoolDataSourceTest.newPool("org.h2.Driver", "messagesjmx").getConnection().close();
    ObjectName manager = new ObjectName("oracle.ucp.admin:name=UniversalConnectionPoolManagerMBean");
    // Stops at the first operation named startConnectionPool; leaving the loop without one means
    // it is not advertised.
    for (MBeanOperationInfo op : ManagementFactory.getPlatformMBeanServer().getMBeanInfo(manager).getOperations())
      if (op.getName().equals("startConnectionPool")) {
        assertEquals("Starts the named connection pool", op.getDescription());
        return;
      }
    fail("startConnectionPool is not advertised");
  }

  @Test
  public void rethrownPoolExceptionKeepsItsCodeAndType() {
    // Code 2 is expected to give error code 45002 and the NoAvailableConnectionsException subtype,
    // and the rethrow must keep both.
    UniversalConnectionPoolException cause = UCPErrorHandler.newUniversalConnectionPoolException(2);
    try {
      UCPErrorHandler.throwUniversalConnectionPoolException(cause);
      fail("the cause is rethrown");
    } catch (UniversalConnectionPoolException e) {
      assertEquals(45002, e.getErrorCode());
      assertTrue(e instanceof NoAvailableConnectionsException);
      assertEquals(cause.getMessage(), e.getMessage());
    }
  }
}
