/*
 * Tallies failover action outcomes for one group of connections. update increments the counter
 * matching the result and never touches conns or affected.
 */
package oracle.repackaged.ucp.jdbc.oracle;

class FailoverStatisticsCounters
{
  int conns = 0;
  int affected = 0;
  int noOp = 0;
  int failed = 0;
  int markedCloseOnReturn = 0;
  int markedBad = 0;
  int abortedAndClosed = 0;

  void update(FailoverActionResult result)
  {
    switch (result)
    {
    case NOOP:
      this.noOp += 1;
      break;
    case FAILED:
      this.failed += 1;
      break;
    case MARKED_CLOSE_ON_RETURN:
      this.markedCloseOnReturn += 1;
      break;
    case MARKED_BAD:
      this.markedBad += 1;
      break;
    case ABORTED_AND_CLOSED:
      this.abortedAndClosed += 1;
    }
  }
}
