/*
 * Implemented by objects that hold opaque failover info and handle FailoverEvent notifications.
 */
package oracle.repackaged.ucp.common;

import oracle.repackaged.ucp.UniversalConnectionPoolException;

public  interface Failoverable
{
  void setFailoverInfo(Object failoverInfo)
    throws UniversalConnectionPoolException;
  
  Object getFailoverInfo();

  void handleFailoverEvent(FailoverEvent fe)
    throws UniversalConnectionPoolException;
}
