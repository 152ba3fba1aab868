/*
 * Keeps the most recent 64 failover statistics items in a fixed ring. addItem writes at pointer
 * and advances it modulo 64, overwriting the oldest entry once full.
 */
package oracle.repackaged.ucp.jdbc.oracle;

class FailoverStatisticsAccumulator
{
  static final int RING_CAPACITY = 64;
  final FailoverStatisticsItem[] ring = new FailoverStatisticsItem[RING_CAPACITY];

  int pointer = 0;

  private int next(int current)
  {
    return (current + 1) % RING_CAPACITY;
  }

  private int previous(int current)
  {
    int next = current - 1;
    return next < 0 ? RING_CAPACITY - 1 : next;
  }

  void addItem(FailoverStatisticsItem item)
  {
    this.ring[this.pointer] = item;
    this.pointer = next(this.pointer);
  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    int i = this.pointer;
    // Walks backward from the newest slot and ends on slot pointer, the oldest, skipping empty
    // slots; after 65 adds the 65th item (slot 0) prints first and the 2nd (slot 1) last.
    do
    {
      i = previous(i);
      FailoverStatisticsItem e = this.ring[i];
      if (null != e)
        sb.append(e.toString());
    }
    while (i != this.pointer);
    return sb.toString();
  }
}
