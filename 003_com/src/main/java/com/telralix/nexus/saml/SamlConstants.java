/*
 * Holds the shared string identifiers for SAML: the realm name and description, the user-source
 * and user-manager keys, and the attribute names under which the username and groups are read.
 */
package com.telralix.nexus.saml;

public class SamlConstants
{
  public static final String REALM_NAME = "SamlRealm";

  public static final String REALM_DESCRIPTION = "SAML Realm";

  public static final String USER_SOURCE = "SAML";
  
  public static final String SAML_USER_MANAGER = "SAML";

  public static final String USERNAME_ATTRIBUTE_NAME = "username";

  public static final String GROUP_ATTRIBUTE_NAME = "groups";

  private SamlConstants() {
    // prevent instantiation of this utility class
  }

}
