/*
 * Configures a pool data source over a named in-memory H2 database and creates and fills a table
 * through one borrowed connection. It then borrows three times in turn to read the row back,
 * printing the borrowed count each time, and ends by printing the pool's counts and statistics.
 */
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import oracle.repackaged.ucp.jdbc.PoolDataSource;
import oracle.repackaged.ucp.jdbc.PoolDataSourceFactory;

/** Borrows connections from a pool on an in-memory H2 database, uses them, returns them. */
public class Example {
  public static void main(String[] args) throws Exception {
    PoolDataSource pds = PoolDataSourceFactory.getPoolDataSource();
    pds.setConnectionFactoryClassName("org.h2.Driver");
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the table
    // created below is still there for later borrows.
    pds.setURL("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
    pds.setUser("sa");
    pds.setPassword("");
    pds.setConnectionPoolName("example");
    pds.setInitialPoolSize(2);
    pds.setMaxPoolSize(5);

    try (Connection conn = pds.getConnection(); Statement st = conn.createStatement()) {
      st.execute("create table greeting(id int primary key, text varchar(40))");
      st.execute("insert into greeting values (1, 'hello from the pool')");
    }
    for (int i = 0; i < 3; i++) {
      // Each try-with-resources closes its connection before the next pass, so only this
      // iteration's connection is borrowed when the count prints.
      try (Connection conn = pds.getConnection(); Statement st = conn.createStatement();
           ResultSet rs = st.executeQuery("select text from greeting where id = 1")) {
        rs.next();
        System.out.println("borrow " + (i + 1) + ": " + rs.getString(1)
            + " (borrowed now: " + pds.getBorrowedConnectionsCount() + ")");
      }
    }
    System.out.println("available: " + pds.getAvailableConnectionsCount()
        + ", borrowed: " + pds.getBorrowedConnectionsCount());
    System.out.println(pds.getStatistics());
  }
}
