package com.telralix.nexus.git.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The process environment, with values that can be overridden (by a build tool's settings, or in tests).
 */
public class Environment
{
  private final Map<String, String> overrides = new HashMap<>();

  /**
   * The overridden value if there is one, else the environment variable; null when neither is set.
   */
  public String getVariable(final String name) {
    return overrides.containsKey(name) ? overrides.get(name) : System.getenv(name);
  }

  public void override(final Map<String, String> values) {
    overrides.putAll(values);
  }
}
