package oracle.repackaged.ucp;

/**
* Defines the callback for handling the timed out connection.
*
* Call the callback implemented in this interface to cleanup an existing 
* connection used for the execution of a SQL request and return the connection back to the pool
* 
* <p/> 
* UCP internally invokes a method in this interface prior to closing a timed out connection. The timeout may occur due to an 
* idle timeout or maximum times out. UCP calls this callback to to a client application for cleanly dereferencing
* the timed out connection.
* 
* <p/>
*/
public interface TimeToLiveConnectionTimeoutCallback 
{
  
  /**
   * The callback method serves as an application callback to cleanup an 
   * existing connection used for the execution of a SQL request and return 
   * the connection back to the pool. The client application which is in 
   * possession of timed out connection if it does not return a connection to 
   * the pool, UCP returns the connection after the default behavior 
   * on the timed out connection.
   * @return boolean 
   *         to call the default behavior for the timed out connection
   */
  public boolean handleTimedOutConnection();
}
