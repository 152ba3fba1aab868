package oracle.repackaged.ucp.jdbc;

/**
 * A factory to instantiate a Universal Connection Pool data source object
 */
public class PoolDataSourceFactory {
	/**
	 * Each call returns a new, separate data source with its own pool, not a shared instance.
	 */
	public static PoolDataSource getPoolDataSource() {
		return new PoolDataSourceImpl();
	}

	/**
	 * Returns a XA pool data source
	 * 
	 * @return the XA data source
	 */
	public static PoolXADataSource getPoolXADataSource() {
		return new PoolXADataSourceImpl();
	}

}
