package oracle.repackaged.ucp.jdbc;

import java.sql.SQLException;

import oracle.repackaged.ucp.ConnectionHarvestingCallback;

/**
 * This interface defines method to enable a jdbc connection to be harvestable
 */
public interface HarvestableConnection
{
	/**
	 * Enable / disable this connection for harvesting. 
	 * Harvestable connection is eligible for harvesting from the connection pool.
	 * 
	 * @param harvestable boolean flag
	 * @throws SQLException
	 */
	
	public void setConnectionHarvestable(boolean harvestable) throws SQLException;
	
	/**
	 * Reports the current harvestable flag.
	 */
	public boolean isConnectionHarvestable() throws SQLException;

	/**
	 * The callback is invoked when the pool harvests this connection.
	 */
	public void registerConnectionHarvestingCallback(ConnectionHarvestingCallback callback) throws SQLException;
	
	/**
	 * Removes the harvesting callback.
	 */
	public void removeConnectionHarvestingCallback() throws SQLException;
}
