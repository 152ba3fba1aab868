/*
 * Stand-in for the monitoring library's console (oracle.dms), which can't be had here.
 * It keeps nouns by name and their sensors in memory, so that metrics can be read back.
 */
package oracle.dms.console;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.NounIntf;
import oracle.dms.instrument.State;

public class DMSConsole {
  private static DMSConsole s_console = null;

  private final Map<String, Noun> m_nouns = new ConcurrentHashMap<String, Noun>();

  public static synchronized DMSConsole getConsole() {
    if (s_console == null)
      s_console = new DMSConsole();
    return s_console;
  }

  /** Nouns are named in full by their callers, so the root name is not kept. */
  public void init(String root) {
  }

  /** Drops every noun, with their sensors. */
  public void exit() {
    for (Noun noun : m_nouns.values())
      noun.destroy();
    m_nouns.clear();
  }

  public NounFactory getNounFactory() {
    return new NounFactory();
  }

  public StateFactory getStateFactory() {
    return new StateFactory();
  }

  public class NounFactory {
    /** Returns the live noun of that name, or a new one. */
    public NounIntf create(String name) {
      return m_nouns.compute(name, (n, old) -> (old == null || old.isDestroyed()) ? new Noun() : old);
    }

    /** Returns the live noun of that name, or null. */
    public NounIntf get(String name) {
      Noun noun = m_nouns.get(name);
      return (noun == null || noun.isDestroyed()) ? null : noun;
    }
  }

  public class StateFactory {
    public State create(NounIntf parent, String name, byte type, String units, String description) {
      return new State((Noun) parent, name, type, units, description);
    }
  }
}
