/*
 * Stand-in for the monitoring library's state sensor (oracle.dms), which can't be had here:
 * it keeps the last value it was given; units, description and derived metrics are not kept.
 */
package oracle.dms.instrument;

public class State implements StateIntf {
  private final String m_name;
  private volatile long m_value = 0;

  public State(Noun parent, String name, byte type, String units, String description) {
    m_name = name;
    parent.addSensor(this);
  }

  public String getName() {
    return m_name;
  }

  public long getValue() {
    return m_value;
  }

  public void deriveMetric(int metrics) {
  }

  public void update(int value) {
    m_value = value;
  }

  public void update(long value) {
    m_value = value;
  }
}
