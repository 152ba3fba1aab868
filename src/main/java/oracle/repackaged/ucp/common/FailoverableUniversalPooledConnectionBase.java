/*
 * Pooled connection that records a failover-enabled flag given at construction and runs a subclass
 * setup hook for failover parameters.
 */
package oracle.repackaged.ucp.common;

import oracle.repackaged.ucp.ConnectionRetrievalInfo;
import oracle.repackaged.ucp.UniversalConnectionPoolException;

public abstract class FailoverableUniversalPooledConnectionBase extends UniversalPooledConnectionImpl implements FailoverableUniversalPooledConnection
{
  private boolean m_failoverEnabled = false;

  public FailoverableUniversalPooledConnectionBase(UniversalConnectionPoolBase connectionPool, Object connection, ConnectionRetrievalInfo connectionRetrievalInfo, boolean connectionFailoverEnabled)
    throws UniversalConnectionPoolException
  {
    super(connectionPool, connection, connectionRetrievalInfo);
    // Called from the constructor, so a subclass override runs before that subclass's own field
    // initializers and before the flag below is set.
    initFailoverParameters();
    if (connectionFailoverEnabled)
      m_failoverEnabled = true;
  }

  protected abstract void initFailoverParameters()
    throws UniversalConnectionPoolException;

  public boolean isFailoverEnabled()
  {
    return m_failoverEnabled;
  }
}
