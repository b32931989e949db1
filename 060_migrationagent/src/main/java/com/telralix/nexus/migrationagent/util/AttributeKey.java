/*
 * Builds string keys from a class's fully qualified name, optionally followed by '#' and a suffix.
 * For example, get(String.class, "x") gives "java.lang.String#x".
 */
package com.telralix.nexus.migrationagent.util;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

/**
 * Utility for generating consistent attribute keys.
 *
 */
public class AttributeKey
{
  @VisibleForTesting
  static final String SUFFIX_SEPARATOR = "#";

  private AttributeKey() {
    // empty
  }

  public static String get(final Class type) {
    Preconditions.checkNotNull(type);
    return type.getName();
  }

  /**
   * A null suffix fails here, and a null type fails in get(type).
   */
  public static String get(final Class type, final String suffix) {
    Preconditions.checkNotNull(suffix);
    return get(type) + SUFFIX_SEPARATOR + suffix;
  }
}
