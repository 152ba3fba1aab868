/*
 * Stand-in for the notification client (oracle.repackaged.ons), which can't be had here:
 * the error raised for a subscription that can't be made.
 */
package oracle.repackaged.ons;

public class SubscriptionException extends ONSException {
  public SubscriptionException(String message) {
    super(message);
  }
}
