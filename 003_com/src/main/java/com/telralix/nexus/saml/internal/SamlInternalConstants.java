/*
 * Holds path strings and Spring's base-URL placeholder shared by the SAML code; the private
 * constructor blocks instantiation.
 */
package com.telralix.nexus.saml.internal;

/**
 * A few internal constants for SAML.
 */
public final class SamlInternalConstants {

  public static final String SPRING_BASE_URL_PLACEHOLDER = "{baseUrl}";

  public static final String SAML_REST = "/service/rest/v1/security/saml/metadata";

  public static final String SAML_PATH = "/saml";

  private SamlInternalConstants() {}
}
