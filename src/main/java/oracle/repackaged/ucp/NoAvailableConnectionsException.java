/*
 * A checked exception signalling that the pool has no connection to hand out; each constructor
 * passes its arguments straight to UniversalConnectionPoolException.
 */
package oracle.repackaged.ucp;

/**
 * This exception is thrown when Universal Connection Pool contains no 
 * available connections
 *
 */
public class NoAvailableConnectionsException extends
UniversalConnectionPoolException
{

  public NoAvailableConnectionsException() 
  {
    super();
  }

  public NoAvailableConnectionsException(String message) 
  {
    super(message);
  }

  public NoAvailableConnectionsException(String message, Throwable cause)
  {
    super(message,cause);
  }

  /**
   * Only this constructor sets an error code; the others leave getErrorCode() at 0.
   */
  public NoAvailableConnectionsException(String message, int errorCode)
  {
    super(message, errorCode);
  }
  
  public NoAvailableConnectionsException(Throwable cause) {
      super(cause);
  }
}
