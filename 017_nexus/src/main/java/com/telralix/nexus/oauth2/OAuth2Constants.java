/*
 * Holds the fixed names for the OAuth2 realm, its user source and its user manager.
 */
package com.telralix.nexus.oauth2;

/**
 * OAuth2 related constants
 */
public final class OAuth2Constants {

  public static final String REALM_NAME = "OAuth2Realm";

  public static final String REALM_DESCRIPTION = "OAuth2 Realm";

  public static final String USER_SOURCE = "OAuth2";

  public static final String OAUTH2_USER_MANAGER = "OAuth2";

  private OAuth2Constants() {
  }
}
