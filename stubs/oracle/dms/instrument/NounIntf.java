/*
 * Stand-in for the monitoring library's noun interface (oracle.dms), which can't be had here.
 */
package oracle.dms.instrument;

public interface NounIntf {
  /** Returns the sensor of that name under this noun, or null. */
  Object getSensor(String name);

  /** Removes this noun and its sensors. */
  void destroy();
}
