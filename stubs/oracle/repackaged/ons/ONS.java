/*
 * Stand-in for the notification client (oracle.repackaged.ons), which can't be had here.
 * The cluster's notification servers are a host that this machine lacks: notifications are
 * delivered in-process, and publish() is the servers' part, called by a test or a run.
 */
package oracle.repackaged.ons;

public class ONS {
  /**
   * Starts the client for a configuration such as "nodes=host1:6200,host2:6200".
   *
   * @throws ONSException when the configuration names no node
   */
  public ONS(String config) {
    for (String entry : config.split("\n")) {
      String[] nameValue = entry.trim().split("=", 2);
      if (nameValue.length == 2 && nameValue[0].trim().equals("nodes") && !nameValue[1].trim().isEmpty())
        return;
    }
    throw new ONSException("no nodes in the ONS configuration");
  }

  /** Delivers a notification to each open subscriber whose subscription names its event type. */
  public static void publish(Notification notification) {
    Subscriber.deliver(notification);
  }
}
