/*
 * Checked exception that pairs a message with its underlying cause.
 */
package com.telralix.nexus.oauth2.api;

public class OAuth2ApiException extends Exception {
  public OAuth2ApiException(final String message, final Throwable throwable) {
    super(message, throwable);
  }
}
