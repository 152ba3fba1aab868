/*
 * Gives failover handling what it needs from a pooled connection: the instance, service, host and
 * database to match against events, its status, its database version and instance number, a
 * named-instance flag, and abort or close.
 */
package oracle.repackaged.ucp.jdbc.oracle;

import oracle.repackaged.ucp.UniversalConnectionPoolException;
import oracle.repackaged.ucp.UniversalPooledConnectionStatus;

public interface FailoverablePooledConnection {
  public String getInstance();
  
  public String getService();
  
  public String getHost();
  
  public String getDatabase();
  
  public void abort() throws UniversalConnectionPoolException;
  
  /**
   * The flag tells the close whether the connection is borrowed or still in the available set.
   */
  public void close(boolean isConnectionBorrowed) throws UniversalConnectionPoolException;
  
  public void setStatus(UniversalPooledConnectionStatus status) throws UniversalConnectionPoolException;
  
  public UniversalPooledConnectionStatus getStatus();
  
  public int getDatabaseVersion() throws UniversalConnectionPoolException;
  
  public boolean isNamedInstanceConnection();
  
  public void setAsNamedInstanceConnection();
  
  public int getInstanceNumber();
}
