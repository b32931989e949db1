/*
 * Stand-in for the host's Java preferences: the preferences of the server (user and system roots) are kept in its
 * global key-value store, one entry per node (its keys and values as properties text), so each server keeps its own
 * and they last as long as its store. Before a server's store is made they are kept in memory.
 */
package org.sonatype.nexus.kv;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class KeyValuePreferencesFactory
    implements PreferencesFactory
{
  private static final String KEY_PREFIX = "java.preferences.";

  private static final Map<String, String> beforeStore = new ConcurrentHashMap<>();

  private static volatile GlobalKeyValueStore store;

  /**
   * The factory the Java preferences make.
   */
  public KeyValuePreferencesFactory() {
  }

  /**
   * The server's bean: from now on the preferences are kept in the store.
   */
  @Autowired
  public KeyValuePreferencesFactory(final GlobalKeyValueStore globalKeyValueStore) {
    store = globalKeyValueStore;
  }

  @Override
  public Preferences systemRoot() {
    return new KeyValuePreferences(null, "", "system");
  }

  @Override
  public Preferences userRoot() {
    return new KeyValuePreferences(null, "", "user");
  }

  private static class KeyValuePreferences
      extends AbstractPreferences
  {
    private final String root;

    KeyValuePreferences(final KeyValuePreferences parent, final String name, final String root) {
      super(parent, name);
      this.root = root;
    }

    private String key() {
      return KEY_PREFIX + root + ":" + absolutePath();
    }

    private Properties load() {
      GlobalKeyValueStore current = store;
      Optional<String> text = current != null ? current.getString(key()) : Optional.ofNullable(beforeStore.get(key()));
      Properties properties = new Properties();
      try {
        properties.load(new StringReader(text.orElse("")));
      }
      catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      return properties;
    }

    private void save(final Properties properties) {
      GlobalKeyValueStore current = store;
      if (properties.isEmpty()) {
        if (current != null) {
          current.removeKey(key());
        }
        beforeStore.remove(key());
        return;
      }
      StringWriter text = new StringWriter();
      try {
        properties.store(text, null);
      }
      catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      if (current != null) {
        current.setString(key(), text.toString());
      }
      else {
        beforeStore.put(key(), text.toString());
      }
    }

    @Override
    protected void putSpi(final String key, final String value) {
      synchronized (KeyValuePreferencesFactory.class) {
        Properties properties = load();
        properties.setProperty(key, value);
        save(properties);
      }
    }

    @Override
    protected String getSpi(final String key) {
      return load().getProperty(key);
    }

    @Override
    protected void removeSpi(final String key) {
      synchronized (KeyValuePreferencesFactory.class) {
        Properties properties = load();
        properties.remove(key);
        save(properties);
      }
    }

    @Override
    protected void removeNodeSpi() {
      save(new Properties());
    }

    @Override
    protected String[] keysSpi() {
      return load().stringPropertyNames().toArray(new String[0]);
    }

    /**
     * None beside the children asked for through this node (a node is made when asked for).
     */
    @Override
    protected String[] childrenNamesSpi() {
      return new String[0];
    }

    @Override
    protected AbstractPreferences childSpi(final String name) {
      return new KeyValuePreferences(this, name, root);
    }

    @Override
    protected void syncSpi() {
      // written through
    }

    @Override
    protected void flushSpi() {
      // written through
    }
  }
}
