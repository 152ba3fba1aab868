package oracle.repackaged.ucp.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import oracle.repackaged.ucp.ConnectionAffinityCallback;
import oracle.repackaged.ucp.ConnectionLabelingCallback;

/**
 * PoolDataSource is a pooled data source: it hands out connections from its
 * connection pool, which it creates on first use from its settings.
 *
 * @see PoolDataSourceFactory
 */
public interface PoolDataSource extends DataSource {

	/**
	 * Creates and starts the pool from the settings, if not yet done.
	 * 
	 * @throws SQLException
	 */
	void startPool() throws SQLException;

	/**
	 * Gets a connection with the data source's default credentials, matched
	 * against the given labels. Null labels mean no label matching.
	 * 
	 * @param labels connection pool labels
	 * 
	 * @return a Connection object
	 * 
	 * @throws SQLException
	 */
	Connection getConnection(Properties labels) throws SQLException;

	/**
	 * Gets a connection for the given user, matched against the given labels.
	 * 
	 * @param username the connection user name
	 * @param password the connection password
	 * @param labels   connection pool labels
	 * 
	 * @return a Connection object
	 * 
	 * @throws SQLException
	 */
	Connection getConnection(String username, String password, Properties labels) throws SQLException;

	/* Connection settings */

	String getUser();

	/**
	 * These are the default credentials used by getConnection() and getConnection(Properties).
	 */
	void setUser(String user) throws SQLException;

	String getPassword();

	void setPassword(String password) throws SQLException;

	String getURL();

	void setURL(String url) throws SQLException;

	void setServerName(String serverName) throws SQLException;

	String getServerName();

	void setPortNumber(int portNumber) throws SQLException;

	int getPortNumber();

	void setDatabaseName(String databaseName) throws SQLException;

	String getDatabaseName();

	void setDataSourceName(String dataSourceName) throws SQLException;

	String getDataSourceName();

	void setDescription(String description) throws SQLException;

	String getDescription();

	void setNetworkProtocol(String networkProtocol) throws SQLException;

	String getNetworkProtocol();

	void setRoleName(String roleName) throws SQLException;

	String getRoleName();

	String getConnectionFactoryClassName();

	/**
	 * The tests pass either a java.sql.Driver class or a DataSource class here.
	 */
	void setConnectionFactoryClassName(String factoryClassName) throws SQLException;

	Properties getConnectionProperties();

	String getConnectionProperty(String propertyName);

	/**
	 * The JNDI round trip must keep values containing '=', ',' and spaces intact.
	 */
	void setConnectionProperty(String name, String value) throws SQLException;

	void setConnectionProperties(Properties connectionProperties) throws SQLException;

	Properties getConnectionFactoryProperties();

	String getConnectionFactoryProperty(String propertyName);

	/**
	 * Factory properties reach the driver itself: the JNDI test sets H2's INIT this way and sees
	 * it run on each connection.
	 */
	void setConnectionFactoryProperty(String name, String value) throws SQLException;

	void setConnectionFactoryProperties(Properties factoryProperties) throws SQLException;

	/* Pool settings */

	void setConnectionPoolName(String connectionPoolName) throws SQLException;

	String getConnectionPoolName();

	/**
	 * The pool grows past the initial size on demand. With an initial size of 1 and three
	 * connections held at once, three are created.
	 */
	void setInitialPoolSize(int initialPoolSize) throws SQLException;

	int getInitialPoolSize();

	/**
	 * Connections idle past the inactive timeout are closed down to this minimum.
	 */
	void setMinPoolSize(int minPoolSize) throws SQLException;

	int getMinPoolSize();

	/**
	 * When every connection is borrowed, a borrow waits for the wait timeout and then fails with a
	 * SQLException whose cause is NoAvailableConnectionsException.
	 */
	void setMaxPoolSize(int maxPoolSize) throws SQLException;

	int getMaxPoolSize();

	void setInactiveConnectionTimeout(int inactivityTimeout) throws SQLException;

	int getInactiveConnectionTimeout();

	void setConnectionWaitTimeout(int waitTimeout) throws SQLException;

	int getConnectionWaitTimeout();

	void setTimeToLiveConnectionTimeout(int timeToLiveConnectionTimeout) throws SQLException;

	int getTimeToLiveConnectionTimeout();

	void setAbandonedConnectionTimeout(int abandonedConnectionTimeout) throws SQLException;

	int getAbandonedConnectionTimeout();

	/**
	 * The tests set 1 so that every timeout is checked often enough for their 5 s waits.
	 */
	void setTimeoutCheckInterval(int timeInterval) throws SQLException;

	int getTimeoutCheckInterval();

	void setFastConnectionFailoverEnabled(boolean failoverEnabled) throws SQLException;

	boolean getFastConnectionFailoverEnabled();

	void setMaxStatements(int maxStatements) throws SQLException;

	int getMaxStatements();

	void setMaxIdleTime(int idleTime) throws SQLException;

	int getMaxIdleTime();

	void setPropertyCycle(int propertyCycle) throws SQLException;

	int getPropertyCycle();

	void setValidateConnectionOnBorrow(boolean validateConnectionOnBorrow) throws SQLException;

	boolean getValidateConnectionOnBorrow();

	void setSQLForValidateConnection(String SQLString) throws SQLException;

	String getSQLForValidateConnection();

	void setConnectionHarvestTriggerCount(int connectionHarvestTriggerCount) throws SQLException;

	int getConnectionHarvestTriggerCount();

	/**
	 * A value of 0 is refused only when the pool is created, which is the first getConnection.
	 * Setting a valid value lets a later borrow create the pool.
	 */
	void setConnectionHarvestMaxCount(int connectionHarvestMaxCount) throws SQLException;

	int getConnectionHarvestMaxCount();

	/**
	 * The tests treat this as seconds: a connection held 1.1 s past a limit of 1 is not reused
	 * after it is returned.
	 */
	void setMaxConnectionReuseTime(long maxConnectionReuseTime) throws SQLException;

	long getMaxConnectionReuseTime();

	/**
	 * With a limit of 2, the first two borrows share a physical connection and the third gets a
	 * new one.
	 */
	void setMaxConnectionReuseCount(int maxConnectionReuseCount) throws SQLException;

	int getMaxConnectionReuseCount();

	void setONSConfiguration(String onsConfigStr) throws SQLException;

	String getONSConfiguration() throws SQLException;

	/* Callbacks */

	void registerConnectionLabelingCallback(ConnectionLabelingCallback cbk) throws SQLException;

	void removeConnectionLabelingCallback() throws SQLException;

	void registerConnectionAffinityCallback(ConnectionAffinityCallback cbk) throws SQLException;

	void removeConnectionAffinityCallback() throws SQLException;

	/* Statistics */

	/**
	 * Gets the pool's statistics; null before the pool is created.
	 */
	JDBCConnectionPoolStatistics getStatistics();

	/**
	 * Available plus borrowed make up the pool's total. Example: 1 available + 2 borrowed = 3
	 * total, leaving 5 − 3 = 2 of capacity under a maximum of 5.
	 */
	int getAvailableConnectionsCount();

	int getBorrowedConnectionsCount();
}
