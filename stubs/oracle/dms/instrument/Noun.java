/*
 * Stand-in for the monitoring library's noun (oracle.dms), which can't be had here:
 * a named group of sensors, held by name.
 */
package oracle.dms.instrument;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Noun implements NounIntf {
  private final Map<String, State> m_sensors = new ConcurrentHashMap<String, State>();
  private volatile boolean m_destroyed = false;

  public Object getSensor(String name) {
    return m_sensors.get(name);
  }

  void addSensor(State sensor) {
    if (!m_destroyed)
      m_sensors.put(sensor.getName(), sensor);
  }

  public void destroy() {
    m_destroyed = true;
    m_sensors.clear();
  }

  public boolean isDestroyed() {
    return m_destroyed;
  }
}
