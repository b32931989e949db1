/*
 * Unchecked, message-only exception thrown by DefaultSamlConfigurationManager.update when no
 * stored configuration matches the one being updated.
 */
package com.telralix.nexus.saml.persist;

/**
 * SAML configuration exception.
 */
public class SamlConfigurationException
    extends RuntimeException
{
  public SamlConfigurationException(final String message) {
    super(message);
  }
}
