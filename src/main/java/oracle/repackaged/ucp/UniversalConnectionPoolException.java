/*
 * Base checked exception for pool operations, optionally carrying an integer error code alongside
 * the message or cause.
 */
package oracle.repackaged.ucp;

/**
 * This exception is the general exception thrown by the Universal Connection
 * Pool operations.
 *
 */
public class UniversalConnectionPoolException extends Exception
{
  /**
   * Stays 0 unless the (String, int) constructor is used; being protected, subclasses may read or
   * set it directly.
   */
  protected int errorCode = 0;
    public UniversalConnectionPoolException()
  {
    super();
  }

    public UniversalConnectionPoolException(String message)
  {
    super(message);
  }
    
  public UniversalConnectionPoolException(String message, int errorCode)
  {
    super(message);
    this.errorCode = errorCode;
  }

  public UniversalConnectionPoolException(String message, Throwable cause)
  {
    super(message, cause);
  }

    public UniversalConnectionPoolException(Throwable cause) {
        super(cause);
    }
    
    public int getErrorCode() 
	{
		 return this.errorCode;
	}    
}
