package com.telralix.nexus.clm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CLM authentication type.
 */
public enum ClmAuthenticationType
{
  /**
   * Names are matched exactly and case-sensitively by the built-in valueOf.
   */
  USER, PKI;

  private static final Logger log = LoggerFactory.getLogger(ClmAuthenticationType.class);

  /**
   * Looks up a ClmAuthenticationType based on a name.
   *
   * @param name         the name to lookup
   * @param defaultValue the default value to return if no match for "name" is found
   * @return a ClmAuthenticationType matching "name" or the default value specified
   */
  public static ClmAuthenticationType valueOf(String name, ClmAuthenticationType defaultValue) {
    // Null or unrecognized names fall back to defaultValue after a warning instead of throwing.
    try {
      return valueOf(name);
    }
    catch (Exception e) {
      log.warn("Unknown ClmAuthenticationType: {}. Using default value of: {}", name, defaultValue);
    }
    return defaultValue;
  }
}
