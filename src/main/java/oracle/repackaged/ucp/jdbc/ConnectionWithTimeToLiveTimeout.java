package oracle.repackaged.ucp.jdbc;

import java.sql.SQLException;

import oracle.repackaged.ucp.TimeToLiveConnectionTimeoutCallback;

/**
 * A jdbc connection or any of its sub-interfaces
 * can implement this interface to enable Time To Live feature for Universal Connection Pool
 * The registered callback will be invoked when the Time To Live (ttl) timeout deadline has been reached
 */
public interface ConnectionWithTimeToLiveTimeout
{
	/**
	 * The callback fires once the time-to-live deadline is reached.
	 */
	public void registerTimeToLiveConnectionTimeoutCallback(TimeToLiveConnectionTimeoutCallback ttlCallback) throws SQLException;

	/**
	 * Drops the time-to-live callback registered on this connection.
	 */
	public void removeTimeToLiveConnectionTimeoutCallback() throws SQLException;
}
