package com.telralix.nexus.oauth2.api;

/**
 * Exception to use when an error occurs during the authentication process. An example would be failing to retrieve
 * the Token. If we can't retrieve the Token, then we can't authenticate the user.
 */
public class OAuth2AuthenticationException extends Exception {

  /**
   * Carries only a message, never a cause, unlike OAuth2ApiException.
   */
  public OAuth2AuthenticationException(final String message) {
    super(message);
  }

}
