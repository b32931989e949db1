/*
 * Signals a missing mandatory setting. ensureNotNull returns its argument unchanged, or throws
 * with a message naming the attribute, such as 'token' must not be null.
 */
package com.telralix.nexus.scm.api.base;

/**
 * Exception for when mandatory SCM configuration is missing.
 */
public class MissingSourceControlConfigException
    extends RuntimeException
{
  public MissingSourceControlConfigException(String attribute) {
    super(String.format("'%s' must not be null", attribute));
  }

  public static <T> T ensureNotNull(final T object, final String attribute) {
    if (object == null) {
      throw new MissingSourceControlConfigException(attribute);
    }
    return object;
  }
}
