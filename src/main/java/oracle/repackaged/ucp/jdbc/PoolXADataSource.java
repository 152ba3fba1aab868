package oracle.repackaged.ucp.jdbc;

import java.sql.SQLException;
import java.util.Properties;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

/**
 * PoolXADataSource is a pooled data source that hands out XAConnection
 * objects.
 *
 * @see PoolDataSource
 */
public interface PoolXADataSource extends PoolDataSource, XADataSource {

	/**
	 * Gets a connection to instance associated with this PoolXADataSource object.
	 * 
	 * @return an XAPooledConnection object
	 * 
	 * @throws SQLException
	 */
	@Override
	XAConnection getXAConnection() throws SQLException;

	/**
	 * Gets a connection to instance associated with this PoolXADataSource object.
	 * 
	 * @param username the connection user name
	 * @param password the connection password
	 * 
	 * @return an XAPooledConnection object
	 * 
	 * @throws SQLException
	 */
	@Override
	XAConnection getXAConnection(String username, String password) throws SQLException;

	/**
	 * Gets an XA connection with the data source's default credentials, matched against the given
	 * labels. Null labels mean no label matching.
	 */
	XAConnection getXAConnection(Properties labels) throws SQLException;

	/**
	 * Gets a connection to instance associated with this PoolXADataSource object.
	 * 
	 * @param username the connection user name
	 * @param password the connection password
	 * @param labels   connection pool labels
	 * 
	 * @return an XAPooledConnection object
	 * 
	 * @throws SQLException
	 */
	XAConnection getXAConnection(String username, String password, Properties labels) throws SQLException;

}
