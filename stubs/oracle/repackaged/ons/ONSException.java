/*
 * Stand-in for the notification client (oracle.repackaged.ons), which can't be had here:
 * the error raised by the client.
 */
package oracle.repackaged.ons;

public class ONSException extends RuntimeException {
  public ONSException(String message) {
    super(message);
  }
}
