/*
 * Records one failover event for a service, instance or host going up or down, and renders it as
 * one text line. Identity fields are final and set by a constructor. Reason, success and
 * connection counts stay mutable and package-visible, and toString reads them all.
 */
package oracle.repackaged.ucp.jdbc.oracle;

import java.text.DateFormat;
import java.util.Date;

class FailoverStatisticsItem
{
  final long timestamp;
  final Type type;
  final String serviceName;
  final String instanceName;
  final String dbUniqName;
  final String hostName;
  String reason;
  boolean successful;
  int availConns;
  int borrowedConns;

  static enum Type
  {
    SERVICE_DOWN, SERVICE_UP, HOST_DOWN, HOST_UP, INSTANCE_DOWN, INSTANCE_UP;
  }

  /**
   * Counters are split by side (available or borrowed) and by phase (marked or closed); toString
   * takes Affected only from the closed counters and sums FailedToProcess over both phases.
   */
  FailoverStatisticsCounters availMarked = new FailoverStatisticsCounters();
  FailoverStatisticsCounters borrowedMarked 
        = new FailoverStatisticsCounters();
  FailoverStatisticsCounters availClosed = new FailoverStatisticsCounters();
  FailoverStatisticsCounters borrowedClosed = new FailoverStatisticsCounters();

  int cardinality;
  int targetedToTearConns;
  int tornDownConns;
  int markedToCloseConns;
  int targetUpEventNewConns;
  int upEventNewConnCount;

  /**
   * Takes the caller's timestamp and leaves all four names null, which toString prints as the text
   * null.
   */
  FailoverStatisticsItem(long timestamp, Type serviceEventType)
  {
    this.timestamp = timestamp;
    this.type = serviceEventType;
    this.hostName = null;
    this.dbUniqName = null;
    this.instanceName = null;
    this.serviceName = null;
  }

  /**
   * Stamps the item with the current wall-clock time instead of a caller-supplied one.
   */
  FailoverStatisticsItem(Type serviceEventType, String activeServiceName,
                         String instance, String dbName, String host)
  {
    this.timestamp = System.currentTimeMillis();
    this.type = serviceEventType;
    this.serviceName = activeServiceName;
    this.instanceName = instance;
    this.dbUniqName = dbName;
    this.hostName = host;
  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    String sTimestamp 
        = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(this.timestamp));

    sb.append(sTimestamp).append(this.successful ? " SUCCESS" : " FAILURE");

    if ((this.type == Type.SERVICE_DOWN) 
        || (this.type == Type.HOST_DOWN)
        || (this.type == Type.INSTANCE_DOWN))
    {
      // A down event with no recorded reason is reported as unplanned.
      sb.append(" <Reason:").append(null != this.reason ? this.reason : "unplanned").append('>');
    }
    sb.append(" <Type:").append(this.type).append('>');

    // Host events print only the host name; every other type prints service, instance and
    // database.
    if ((this.type != Type.HOST_DOWN) && (this.type != Type.HOST_UP))
    {
      sb.append(" <Service:\"").append(this.serviceName).append("\">")
          .append(" <Instance:\"").append(this.instanceName).append("\">")
          .append(" <Db:\"").append(this.dbUniqName).append("\">");
    }
    else
    {
      sb.append(" <Host:\"").append(this.hostName).append("\">");
    }

    // For example, availConns 10, availClosed.affected 3, availMarked.failed 1 and
    // availClosed.failed 1 print (Available=10 Affected=3 FailedToProcess=2 ...).
    sb.append(" Connections:")
        .append("(Available=")
        .append(this.availConns)
        .append(" Affected=")
        .append(this.availClosed.affected)
        .append(" FailedToProcess=")
        .append(this.availMarked.failed + this.availClosed.failed)
        .append(" MarkedDown=")
        .append(this.availMarked.markedBad)
        .append(" Closed=")
        .append(this.availClosed.abortedAndClosed)
        .append(")")
        .append("(Borrowed=")
        .append(this.borrowedConns)
        .append(" Affected=")
        .append(this.borrowedClosed.affected)
        .append(" FailedToProcess=")
        .append(this.borrowedMarked.failed + this.borrowedClosed.failed)
        .append(" MarkedDown=")
        .append(this.borrowedMarked.markedBad)
        .append(" MarkedDeferredClose=")
        .append(this.borrowedMarked.markedCloseOnReturn)
        .append(" Closed=")
        .append(this.borrowedClosed.abortedAndClosed)
        .append(")");

    // Only up events add the rebalancing figures.
    if ((this.type == Type.SERVICE_UP) || (this.type == Type.HOST_UP)
        || (this.type == Type.INSTANCE_UP))
    {
      sb.append(" cardinality=")
          .append(this.cardinality)
          .append(" targetedToTear=")
          .append(this.targetedToTearConns)
          .append(" tornDown=")
          .append(this.tornDownConns)
          .append(" markedToClose=")
          .append(this.markedToCloseConns)
          .append(" targetUpEventNewConns=")
          .append(this.targetUpEventNewConns)
          .append(" upEventNewConns=")
          .append(this.upEventNewConnCount);
    }

    // The trailing newline lets the accumulator join items into one line per event.
    sb.append('\n');
    return sb.toString();
  }
}
