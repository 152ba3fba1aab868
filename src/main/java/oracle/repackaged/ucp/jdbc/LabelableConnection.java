package oracle.repackaged.ucp.jdbc;

import java.sql.SQLException;
import java.util.Properties;

/**
 * LabelableConnection defines a set of interface methods that allows applying
 * connection label information on a connection retrieved from a reusable
 * session pool.
 */
public interface LabelableConnection {

	/**
	 * Apply connection label information on a connection retrieved from a reusable
	 * session pool.
	 * 
	 * @param label
	 * @param value
	 * @throws SQLException
	 */
	void applyConnectionLabel(String label, String value) throws SQLException;

	/**
	 * Removes connection label information from a reusable session
	 * 
	 * @param label
	 * @throws SQLException
	 */
	void removeConnectionLabel(String label) throws SQLException;

	/**
	 * Retrieves connection label information for a connections that are
	 * participating in a pool of reusable sessions.
	 * 
	 * @return the connection labels.
	 */
	Properties getConnectionLabels() throws SQLException;

	/**
	 * Returns the list of connection labels set on this connections that do not
	 * match the ones passed in as parameters.
	 * 
	 * @param labels
	 * @return the non matching labels (names and values).
	 * @throws SQLException
	 */
	public Properties getUnmatchedConnectionLabels(Properties labels) throws SQLException;

}
