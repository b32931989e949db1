package com.telralix.nexus.oauth2.internal;

/**
 * An exception triggered when the stored OAuth2 configuration is invalid
 */
public class InvalidOAuth2ConfigurationException
    extends RuntimeException
{
  /**
   * This exception is unchecked, so callers of getContext need not declare it.
   */
  public InvalidOAuth2ConfigurationException(final String message) {
    super(message);
  }
}
