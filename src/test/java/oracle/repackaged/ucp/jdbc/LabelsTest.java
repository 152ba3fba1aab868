/*
 * Checks connection labels on pooled connections. Labels applied to one borrowed connection stay
 * on it, a labeled borrow asks the registered callback for costs and has it configure a connection
 * whose labels differ, and a borrow whose labels already match takes that connection without
 * configuring. RecordingCallback keeps every cost and configure call so the tests can check the
 * arguments and their order.
 */
package oracle.repackaged.ucp.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

import oracle.repackaged.ucp.ConnectionLabelingCallback;

/** Job 3: connection labels. */
public class LabelsTest {

  /** Costs 0 for equal labels, 10 to relabel otherwise; records what it is given. */
  static class RecordingCallback implements ConnectionLabelingCallback {
    /**
     * One entry per cost call, holding the connection's labels first and the requested labels
     * second.
     */
    final List<Properties[]> costCalls = new ArrayList<Properties[]>();
    final List<Properties> configured = new ArrayList<Properties>();

    public int cost(Properties connectionLabels, Properties requestedLabels) {
      costCalls.add(new Properties[] { connectionLabels, requestedLabels });
      // Any difference costs 10, including null connection labels, since
      // requestedLabels.equals(null) is false, while equal labels cost 0.
      return requestedLabels.equals(connectionLabels) ? 0 : 10;
    }

    public boolean configure(Properties requestedLabels, Object connection) {
      configured.add(requestedLabels);
      // Returning true reports the connection as configured for the requested labels.
      return true;
    }
  }

  static Properties labels(String name, String value) {
    Properties p = new Properties();
    p.setProperty(name, value);
    return p;
  }

  @Test
  public void labelStaysOnItsOwnConnection() throws Exception {
    PoolDataSource pds = PoolDataSourceTest.newPool("org.h2.Driver", "job3own");
    pds.setInitialPoolSize(2);
    pds.registerConnectionLabelingCallback(new RecordingCallback());
    Connection first = pds.getConnection();
    Connection second = pds.getConnection();
    ((LabelableConnection) first).applyConnectionLabel("x", "red");

    assertEquals(labels("x", "red"), ((LabelableConnection) first).getConnectionLabels());
    Properties secondLabels = ((LabelableConnection) second).getConnectionLabels();
    assertTrue(secondLabels == null || secondLabels.isEmpty());
    // Asking about y=1 on a connection labeled x=red returns all of y=1, as none of it matches.
    assertEquals(labels("y", "1"),
        ((LabelableConnection) first).getUnmatchedConnectionLabels(labels("y", "1")));
    ((LabelableConnection) first).removeConnectionLabel("x");
    assertTrue(((LabelableConnection) first).getConnectionLabels().isEmpty());
    first.close();
    second.close();
  }

  @Test
  public void labeledBorrowConfiguresAndRelabelsByCost() throws Exception {
    PoolDataSource pds = PoolDataSourceTest.newPool("org.h2.Driver", "job3cost");
    // With at most one connection, every borrow below must reuse the same physical connection,
    // which the session id check confirms.
    pds.setInitialPoolSize(1);
    pds.setMaxPoolSize(1);
    RecordingCallback cbk = new RecordingCallback();
    pds.registerConnectionLabelingCallback(cbk);

    // the first labeled borrow takes the unlabeled connection, configured with the requested labels
    Connection conn = pds.getConnection(labels("x", "red"));
    assertEquals(labels("x", "red"), cbk.configured.get(0));
    int session = PoolDataSourceTest.sessionId(conn);
    ((LabelableConnection) conn).applyConnectionLabel("x", "red");
    conn.close();

    // a request for other labels relabels it: cost gets the connection's labels first
    conn = pds.getConnection(labels("x", "blue"));
    Properties[] call = cbk.costCalls.get(cbk.costCalls.size() - 1);
    assertEquals(labels("x", "red"), call[0]);
    assertEquals(labels("x", "blue"), call[1]);
    assertEquals(labels("x", "blue"), cbk.configured.get(cbk.configured.size() - 1));
    assertEquals(session, PoolDataSourceTest.sessionId(conn));
    conn.close();
  }

  @Test
  public void matchingLabelsNeedNoConfigure() throws Exception {
    PoolDataSource pds = PoolDataSourceTest.newPool("org.h2.Driver", "job3match");
    // Two connections, so that the red one and an unlabeled one are both idle when the labeled
    // borrow comes.
    pds.setMaxPoolSize(2);
    RecordingCallback cbk = new RecordingCallback();
    pds.registerConnectionLabelingCallback(cbk);
    Connection red = pds.getConnection();
    ((LabelableConnection) red).applyConnectionLabel("x", "red");
    int redSession = PoolDataSourceTest.sessionId(red);
    Connection other = pds.getConnection();
    other.close();
    red.close();

    Connection again = pds.getConnection(labels("x", "red"));
    assertEquals(redSession, PoolDataSourceTest.sessionId(again));
    // The red connection matches at cost 0, so configure is never called, though cost is.
    assertTrue(cbk.configured.isEmpty());
    assertNotEquals(0, cbk.costCalls.size());
    again.close();
  }
}
