package oracle.repackaged.ucp.jdbc;

import java.sql.SQLException;

import oracle.repackaged.ucp.AbandonedConnectionTimeoutCallback;

/**
 * A jdbc connection can implement this interface to register a callback
 * that is invoked when the connection is considered abandoned.
 */
public interface ConnectionWithAbandonedTimeout
{
	/**
	 * The callback is invoked when the connection is judged abandoned.
	 */
	public void registerAbandonedConnectionTimeoutCallback(AbandonedConnectionTimeoutCallback callback) throws SQLException;

	/**
	 * Drops any callback registered on this connection.
	 */
	public void removeAbandonedConnectionTimeoutCallback() throws SQLException;
}
