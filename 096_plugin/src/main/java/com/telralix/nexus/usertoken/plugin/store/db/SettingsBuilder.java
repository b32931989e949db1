package com.telralix.nexus.usertoken.plugin.store.db;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.common.base.Joiner;

/**
 * Builds the settings a database URL carries, kept in the order they were set.
 */
public class SettingsBuilder
{
  private final Map<String, String> settings = new LinkedHashMap<String, String>();

  public SettingsBuilder set(final String key, final Object value) {
    settings.put(key, String.valueOf(value));
    return this;
  }

  public Map<String, String> get() {
    return settings;
  }

  /**
   * The settings as URL text: "KEY=VALUE;KEY=VALUE".
   */
  public static String render(final Map<String, String> settings) {
    return Joiner.on(';').withKeyValueSeparator("=").join(settings);
  }
}
