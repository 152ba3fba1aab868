/*
 * Stand-in for the notification client (oracle.repackaged.ons), which can't be had here:
 * a subscriber receives, in-process, the notifications whose event type its subscription
 * names, as in %"eventType=database/event/service", alone or joined with |.
 */
package oracle.repackaged.ons;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Subscriber {
  private static final CopyOnWriteArrayList<Subscriber> s_open = new CopyOnWriteArrayList<Subscriber>();
  private static final Pattern EVENT_TYPE = Pattern.compile("eventType=([^\"]+)\"");
  private static final Notification CLOSED = new Notification(null, null);

  private final Set<String> m_eventTypes = new HashSet<String>();
  private final LinkedBlockingQueue<Notification> m_queue = new LinkedBlockingQueue<Notification>();

  /**
   * @param subscription the event types to receive
   * @param component    the component name, not used by this stand-in
   * @param timeout      how long to wait for the servers, not used by this stand-in
   * @throws SubscriptionException when the subscription names no event type
   */
  public Subscriber(String subscription, String component, long timeout) {
    Matcher m = EVENT_TYPE.matcher(subscription);
    while (m.find())
      m_eventTypes.add(m.group(1));
    if (m_eventTypes.isEmpty())
      throw new SubscriptionException("no event type in subscription " + subscription);
    s_open.add(this);
  }

  static void deliver(Notification notification) {
    for (Subscriber s : s_open)
      if (s.m_eventTypes.contains(notification.type()))
        s.m_queue.offer(notification);
  }

  /** Waits for the next notification; null once the subscriber is closed, or without block when none is queued. */
  public Notification receive(boolean block) {
    try {
      return unlessClosed(block ? m_queue.take() : m_queue.poll());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return null;
    }
  }

  /** Waits at most millis for the next notification; null on timeout or once closed. */
  public Notification receive(long millis) {
    try {
      return unlessClosed(m_queue.poll(millis, TimeUnit.MILLISECONDS));
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return null;
    }
  }

  private Notification unlessClosed(Notification n) {
    if (n != CLOSED)
      return n;
    m_queue.offer(CLOSED);
    return null;
  }

  /** Stops delivery and wakes a blocked receive. */
  public void close() {
    s_open.remove(this);
    m_queue.offer(CLOSED);
  }
}
