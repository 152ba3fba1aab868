/*
 * Outcomes of a failover action on one connection, tallied by FailoverStatisticsCounters.
 */
package oracle.repackaged.ucp.jdbc.oracle;

enum FailoverActionResult
{
  NOOP,
  FAILED,
  MARKED_CLOSE_ON_RETURN,
  MARKED_BAD,
  ABORTED_AND_CLOSED;
}
