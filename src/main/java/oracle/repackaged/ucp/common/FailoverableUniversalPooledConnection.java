/*
 * Lets a pooled connection report whether failover is enabled for it.
 */
package oracle.repackaged.ucp.common;

public interface FailoverableUniversalPooledConnection
{
  public abstract boolean isFailoverEnabled();
}
