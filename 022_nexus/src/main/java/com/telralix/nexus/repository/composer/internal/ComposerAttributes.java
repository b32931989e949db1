/*
 * Holds the composer.json field names used as attribute keys. The parser maps each name to a
 * parsing function, and the asset descriptor reuses the version name. The private constructor
 * keeps the class from being instantiated.
 */
package com.telralix.nexus.repository.composer.internal;

/**
 * Composer related component and asset attribute names.
 *
 */
public class ComposerAttributes
{
  /**
   * Package name.
   */
  public static final String P_NAME = "name";

  public static final String P_HOMEPAGE = "homepage";

  public static final String P_DESCRIPTION = "description";

  public static final String P_KEYWORDS = "keywords";

  public static final String P_LICENSE = "license";

  public static final String P_AUTHORS = "authors";

  public static final String P_REQUIRE = "require";

  public static final String P_SUPPORT = "support";

  public static final String P_TYPE = "type";

  public static final String P_VERSION = "version";

  public static final String P_EMAIL = "email";

  private ComposerAttributes() {
    // empty
  }
}
