/*
 * Shared base for LDAP ingesters. It holds the setter-injected LDAP configuration manager and
 * password helper, and tables that map source protocol and auth scheme names to target values.
 * clearAll deletes every configured server before new ones are added.
 */
package com.telralix.nexus.migration.config.ingesters;

import com.telralix.nexus.migration.config.ConfigurationIngesterSupport;

import jakarta.inject.Inject;

import java.util.Map;

import org.sonatype.nexus.ldap.persist.LdapConfigurationManager;
import org.sonatype.nexus.ldap.persist.LdapServerNotFoundException;
import org.sonatype.nexus.ldap.persist.entity.Connection;
import org.sonatype.nexus.ldap.persist.entity.LdapConfiguration;
import org.sonatype.nexus.security.PasswordHelper;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Support class for LDAP config ingester to delete all existing configurations
 * also defines a couple map to translate from nexus2 naming to nexus3
 */
public abstract class LdapIngesterSupport
    extends ConfigurationIngesterSupport
{
  protected static final Map<String, Connection.Protocol> PROTOCOL_MAP = Map.of(
      "ldap", Connection.Protocol.ldap,
      "ldaps", Connection.Protocol.ldaps
  );

  /**
   * Maps each of the four accepted schemes to itself, so it acts as an allow-list: get returns
   * null for any other name.
   */
  protected static final Map<String, String> AUTH_SCHEME_MAP = Map.of(
      "simple", "simple",
      "none", "none",
      "DIGEST-MD5", "DIGEST-MD5",
      "CRAM-MD5", "CRAM-MD5"
  );

  protected LdapConfigurationManager ldapConfigurationManager;

  protected PasswordHelper passwordHelper;

  /**
   * Called after construction, so both fields are null until injection has run.
   */
  @Inject
  public void setDependencies(LdapConfigurationManager ldapConfigurationManager, PasswordHelper passwordHelper) {
    this.ldapConfigurationManager = checkNotNull(ldapConfigurationManager);
    this.passwordHelper = checkNotNull(passwordHelper);
  }

  /**
   * Deletes each listed server; one already gone raises LdapServerNotFoundException, which is
   * logged at debug level, and the loop continues.
   */
  protected void clearAll() {
    for (LdapConfiguration configuration : ldapConfigurationManager.listLdapServerConfigurations()) {
      try {
        ldapConfigurationManager.deleteLdapServerConfiguration(configuration.getId());
      }
      catch (LdapServerNotFoundException e) {
        log.debug("Failed to remove {}", configuration.getId(), e);
      }
    }
  }
}
