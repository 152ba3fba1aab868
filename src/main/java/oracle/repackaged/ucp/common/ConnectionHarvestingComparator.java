/*
 * Orders pooled connections by last-accessed time, oldest first: 100 against 250 gives -1, and
 * equal times give 0.
 */
package oracle.repackaged.ucp.common;

import java.util.Comparator;

import oracle.repackaged.ucp.UniversalPooledConnection;

class ConnectionHarvestingComparator implements Comparator
{
  public int compare(Object o1, Object o2)
  {
    long lastAccessedTime1 = ((UniversalPooledConnection)o1).getLastAccessedTime();
    long lastAccessedTime2 = ((UniversalPooledConnection)o2).getLastAccessedTime();
    if (lastAccessedTime1 < lastAccessedTime2)
      return -1;
    if (lastAccessedTime1 == lastAccessedTime2)
      return 0;
    return 1;
  }

  public boolean equals(Object obj)
  {
    // Equal only to itself, so two comparator instances never count as equal.
    return this == obj;
  }
}
