/*
 * Callback for data-key-based connection affinity that reports a partition id.
 */
package oracle.repackaged.ucp.jdbc.oracle;

import oracle.repackaged.ucp.ConnectionAffinityCallback;

public abstract interface DataBasedConnectionAffinityCallback extends ConnectionAffinityCallback
{
  public abstract boolean setDataKey(Object dataKey);

  public abstract int getPartitionId();
}
