package oracle.repackaged.ucp;

/**
* Defines the abandoned connection handling callback functions.
*
* <p>
* UCP calls the callback implemented in this interface when a database connection exceeds the value specified for the  
* {@link oracle.repackaged.ucp.UniversalConnectionPool#setAbandonedConnectionTimeout(int) abandoned connection timeout}  
* or the {@link oracle.repackaged.ucp.UniversalConnectionPool#setTimeToLiveConnectionTimeout(int) time to live connection timeout}
*/
public interface AbandonedConnectionTimeoutCallback
{    
  /**
   * The callback method that allows a client application to provide custom processing for the timed out connection.
   * 
   * @return boolean
   *         returns true to instruct ucp to execute the default behavior for timed out connection
   */
   public boolean handleTimedOutConnection();
}
