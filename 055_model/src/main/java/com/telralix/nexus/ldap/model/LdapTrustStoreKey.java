/*
 * Builds trust-store keys for LDAP servers by prefixing each server id with the "ldap" type and a
 * slash before passing it to the parent key.
 */
package com.telralix.nexus.ldap.model;

import com.telralix.nexus.ssl.model.TrustStoreKey;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Identifies an LDAP TrustStore unique by LDAP Server ID.
 */
public class LdapTrustStoreKey
    extends TrustStoreKey
{
  public static final String TYPE = "ldap";

  public LdapTrustStoreKey(final String serverId) {
    // For example, server id "corp" yields "ldap/corp"; a null id throws NullPointerException
    // before the parent constructor runs.
    super(TYPE + '/' + checkNotNull(serverId, "LdapServerId cannot be null"));
  }

  public static LdapTrustStoreKey ldapTrustStoreKey(String serverId) {
    return new LdapTrustStoreKey(serverId);
  }
}
