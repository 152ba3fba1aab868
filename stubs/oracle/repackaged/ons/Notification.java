/*
 * Stand-in for the notification client (oracle.repackaged.ons), which can't be had here:
 * one notification, an event type and its body.
 */
package oracle.repackaged.ons;

public class Notification {
  private final String m_type;
  private final byte[] m_body;

  public Notification(String type, byte[] body) {
    m_type = type;
    m_body = body;
  }

  public String type() {
    return m_type;
  }

  public byte[] body() {
    return m_body;
  }
}
