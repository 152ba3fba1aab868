/*
 * Stand-in for the database cluster's driver data source (oracle.jdbc.pool.OracleDataSource),
 * which can't be had here: the cluster is a host that this machine lacks. It hands out sessions
 * of one in-memory H2 database, named after the URL's SERVICE_NAME, as if from several instances:
 * each (HOST=...) of the URL's address list is a node running one instance, named after the
 * service and the node's place in the list (service "svc" on the second node: "svc2"). A URL
 * with (INSTANCE_NAME=x) asks for that instance; otherwise the instances that are up take turns.
 * Each session answers sys_context('userenv', ...) for its own instance. setInstanceDown() plays
 * a failed node: the instance's sessions are closed and it refuses new connections.
 */
package oracle.jdbc.pool;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

public class OracleDataSource implements DataSource, XADataSource {
  private static final Pattern HOST = Pattern.compile("\\(HOST=([^)]+)\\)", Pattern.CASE_INSENSITIVE);
  private static final Pattern SERVICE = Pattern.compile("\\(SERVICE_NAME=([^)]+)\\)", Pattern.CASE_INSENSITIVE);
  private static final Pattern INSTANCE = Pattern.compile("\\(INSTANCE_NAME=([^)]+)\\)", Pattern.CASE_INSENSITIVE);

  private static final Set<String> s_downInstances = ConcurrentHashMap.newKeySet();
  private static final Map<String, List<Object>> s_sessions = new ConcurrentHashMap<String, List<Object>>();

  private final AtomicInteger m_turn = new AtomicInteger();
  private String m_url;

  public String getURL() {
    return m_url;
  }

  public void setURL(String url) {
    m_url = url;
  }

  /** Takes an instance down (its sessions are closed, new connections refused) or up again. */
  public static void setInstanceDown(String instanceName, boolean down) throws SQLException {
    if (!down) {
      s_downInstances.remove(instanceName);
      return;
    }
    s_downInstances.add(instanceName);
    List<Object> sessions = s_sessions.remove(instanceName);
    if (sessions != null)
      synchronized (sessions) {
        for (Object session : sessions)
          if (session instanceof XAConnection)
            ((XAConnection) session).close();
          else
            ((Connection) session).close();
      }
  }

  /** The function behind sys_context('userenv', parameter): the session's own instance context. */
  public static String sysContext(Connection session, String namespace, String parameter) throws SQLException {
    try (Statement st = session.createStatement(); ResultSet rs = st.executeQuery("select @sys_context")) {
      rs.next();
      Properties context = new Properties();
      context.load(new StringReader(rs.getString(1)));
      return context.getProperty(parameter.toLowerCase());
    } catch (java.io.IOException e) {
      throw new SQLException(e);
    }
  }

  private String group(Pattern p, String in) {
    Matcher m = p.matcher(in);
    return m.find() ? m.group(1).trim() : null;
  }

  /** Chooses the instance, opens a session of it with the given H2 URL prefix and sets its context. */
  private <T> T open(SessionOpener<T> opener) throws SQLException {
    String service = group(SERVICE, m_url);
    List<String> hosts = new ArrayList<String>();
    for (Matcher m = HOST.matcher(m_url); m.find();)
      hosts.add(m.group(1).trim());
    if (service == null || hosts.isEmpty())
      throw new SQLException("no SERVICE_NAME or HOST in URL " + m_url);

    String requested = group(INSTANCE, m_url);
    int node = -1;
    for (int i = 0; i < hosts.size() && node < 0; i++) {
      int candidate = (requested == null) ? (m_turn.getAndIncrement() % hosts.size()) : i;
      String name = service + (candidate + 1);
      if ((requested == null || requested.equalsIgnoreCase(name)) && !s_downInstances.contains(name))
        node = candidate;
    }
    if (node < 0)
      throw new SQLException("no instance of service " + service + " is up" + (requested == null ? "" : " as " + requested));

    String instance = service + (node + 1);
    StringWriter context = new StringWriter();
    Properties values = new Properties();
    values.setProperty("instance_name", instance);
    values.setProperty("instance", Integer.toString(node + 1));
    values.setProperty("server_host", hosts.get(node));
    values.setProperty("service_name", service);
    values.setProperty("db_unique_name", service);
    try {
      values.store(context, null);
    } catch (java.io.IOException e) {
      throw new SQLException(e);
    }

    String h2Url = "jdbc:h2:mem:" + service + ";DB_CLOSE_DELAY=-1";
    T result = opener.open(h2Url);
    Connection session = opener.session(result);
    try (Statement st = session.createStatement()) {
      st.execute("create alias if not exists sys_context for \"" + OracleDataSource.class.getName() + ".sysContext\"");
    }
    try (PreparedStatement ps = session.prepareStatement("set @sys_context = ?")) {
      ps.setString(1, context.toString());
      ps.execute();
    }
    List<Object> sessions = s_sessions.computeIfAbsent(instance, k -> new ArrayList<Object>());
    synchronized (sessions) {
      sessions.add(result);
    }
    return result;
  }

  private interface SessionOpener<T> {
    T open(String h2Url) throws SQLException;

    Connection session(T opened) throws SQLException;
  }

  public Connection getConnection() throws SQLException {
    return getConnection("", "");
  }

  public Connection getConnection(final String user, final String password) throws SQLException {
    return open(new SessionOpener<Connection>() {
      public Connection open(String h2Url) throws SQLException {
        return DriverManager.getConnection(h2Url, user, password);
      }

      public Connection session(Connection opened) {
        return opened;
      }
    });
  }

  public XAConnection getXAConnection() throws SQLException {
    return getXAConnection("", "");
  }

  /** Hands on to H2's own XA data source for the session. */
  public XAConnection getXAConnection(final String user, final String password) throws SQLException {
    return open(new SessionOpener<XAConnection>() {
      public XAConnection open(String h2Url) throws SQLException {
        try {
          Class<?> h2 = Class.forName("org.h2.jdbcx.JdbcDataSource");
          Object ds = h2.getDeclaredConstructor().newInstance();
          h2.getMethod("setURL", String.class).invoke(ds, h2Url);
          return ((XADataSource) ds).getXAConnection(user, password);
        } catch (ReflectiveOperationException e) {
          throw new SQLException(e);
        }
      }

      public Connection session(XAConnection opened) throws SQLException {
        return opened.getConnection();
      }
    });
  }

  public PrintWriter getLogWriter() {
    return null;
  }

  public void setLogWriter(PrintWriter out) {
  }

  /**
   * The timeout is dropped and getLoginTimeout always gives 0 here, while the driver's data source
   * keeps the value it was given.
   */
  public void setLoginTimeout(int seconds) {
  }

  public int getLoginTimeout() {
    return 0;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    throw new SQLException("not a wrapper");
  }

  /**
   * Always false, even for DataSource; under the JDBC Wrapper contract, the driver's data source
   * answers true for the interfaces it implements.
   */
  public boolean isWrapperFor(Class<?> iface) {
    return false;
  }
}
