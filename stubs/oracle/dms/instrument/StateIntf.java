/*
 * Stand-in for the monitoring library's state sensor interface (oracle.dms), which can't be had here.
 */
package oracle.dms.instrument;

public interface StateIntf {
  /** Chooses, as a bit set, which metrics are derived from the sensor's values. */
  void deriveMetric(int metrics);

  void update(int value);

  void update(long value);
}
