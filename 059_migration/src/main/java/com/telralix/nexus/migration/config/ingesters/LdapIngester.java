/*
 * Replaces every LDAP server configuration on the target with the single LDAP server described by
 * the source. ingest fetches the configuration, then clears all existing servers through the
 * inherited clearAll. When a configuration came back, it builds a Connection from the connection
 * info and a Mapping from the user and group settings, and adds them as one new server. When the
 * source has none, the target is left with no LDAP servers and a warning is logged.
 */
package com.telralix.nexus.migration.config.ingesters;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Singleton;

import org.sonatype.nexus.ldap.persist.entity.Connection;
import org.sonatype.nexus.ldap.persist.entity.LdapConfiguration;
import org.sonatype.nexus.ldap.persist.entity.Mapping;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Implementation to import LDAP configuration.
 */
@ConditionalOnEdition(community = true)
@Lazy
@Component
@Qualifier(LdapIngester.NAME)
@Singleton
public class LdapIngester
    extends LdapIngesterSupport
{
  /**
   * Endpoint name for get, and qualifier of this ingester.
   */
  static public final String NAME = "ldap";

  /**
   * Configuration holder.
   */
  @VisibleForTesting
  public static record UserAndGroupConfigXO(
      String emailAddressAttribute,
      boolean ldapGroupsAsRoles,
      String groupBaseDn,
      String groupIdAttribute,
      String groupMemberAttribute,
      String groupMemberFormat,
      String groupObjectClass,
      String userPasswordAttribute,
      String userIdAttribute,
      String userObjectClass,
      String userBaseDn,
      String userRealNameAttribute,
      boolean userSubtree,
      boolean groupSubtree,
      String userMemberOfAttribute,
      String ldapFilter)
  {
  }

  /**
   * REST Endpoint interface for retrieving the config.
   */
  @VisibleForTesting
  public static interface LdapEndpoint
      extends Endpoint<LdapConfigurationXO>
  {
  }

  /**
   * Configuration holder.
   */
  @VisibleForTesting
  public static record LdapConfigurationXO(
      ConnectionInfoXO connectionInfo,
      UserAndGroupConfigXO userAndGroupConfig)
  {
  }

  /**
   * Configuration holder.
   */
  @VisibleForTesting
  public static record ConnectionInfoXO(
      String searchBase,
      String systemUsername,
      String systemPassword,
      String authScheme,
      String protocol,
      String host,
      int port,
      String realm)
  {
  }

  @Override
  public void ingest() {
    LdapConfigurationXO config = get(LdapEndpoint.class, (endpoint, token) -> endpoint.get(NAME, token));
    // Runs before the null check, so existing servers are deleted even when nothing replaces them.
    clearAll();
    if (config != null) {
      // Connection info, protocol, host, search base and auth scheme are required; a missing one
      // throws NullPointerException after clearAll has already run.
      ConnectionInfoXO cxo = checkNotNull(config.connectionInfo());
      String protocol = checkNotNull(cxo.protocol());
      String hostname = checkNotNull(cxo.host());
      String searchBase = checkNotNull(cxo.searchBase());
      String authScheme = checkNotNull(cxo.authScheme());

      // setup connection
      Connection.Host host = new Connection.Host(
          PROTOCOL_MAP.get(protocol),
          hostname,
          cxo.port()
      );

      // The host above gets a null protocol for any name other than ldap or ldaps, since
      // PROTOCOL_MAP has only those two keys.
      Connection connection = new Connection();
      connection.setHost(host);
      connection.setSearchBase(searchBase);
      connection.setSystemUsername(cxo.systemUsername());
      connection.setSaslRealm(cxo.realm());
      // The system password goes through tryDecrypt before it is set as the raw password.
      connection.setRawSystemPassword(passwordHelper.tryDecrypt(cxo.systemPassword()));
      // Auth schemes other than simple, none, DIGEST-MD5 and CRAM-MD5 map to null.
      connection.setAuthScheme(AUTH_SCHEME_MAP.get(authScheme));
      // Timeout, retry delay and incident count are fixed values, not taken from the source.
      connection.setConnectionTimeout(30);
      connection.setConnectionRetryDelay(300);
      connection.setMaxIncidentsCount(3);

      // Throws NullPointerException if the user and group config is missing.
      Mapping mapping = buildMapping(config);

      LdapConfiguration ldapConfiguration = ldapConfigurationManager.newConfiguration();

      // The hostname serves as both id and name, so the new server's id follows the source host.
      ldapConfiguration.setId(hostname);
      ldapConfiguration.setName(hostname);
      ldapConfiguration.setConnection(connection);
      ldapConfiguration.setMapping(mapping);

      ldapConfigurationManager.addLdapServerConfiguration(ldapConfiguration);
    }
    else {
      log.warn("No LDAP configuration to ingest");
    }
  }

  /**
   * Copies every user and group field one to one from the source record into a new Mapping.
   */
  private static Mapping buildMapping(final LdapConfigurationXO config) {
    UserAndGroupConfigXO uxo = checkNotNull(config.userAndGroupConfig());

    Mapping mapping = new Mapping();
    mapping.setEmailAddressAttribute(uxo.emailAddressAttribute());
    mapping.setLdapGroupsAsRoles(uxo.ldapGroupsAsRoles());
    mapping.setGroupBaseDn(uxo.groupBaseDn());
    mapping.setGroupIdAttribute(uxo.groupIdAttribute());
    mapping.setGroupMemberAttribute(uxo.groupMemberAttribute());
    mapping.setGroupMemberFormat(uxo.groupMemberFormat());
    mapping.setGroupObjectClass(uxo.groupObjectClass());
    mapping.setUserPasswordAttribute(uxo.userPasswordAttribute());
    mapping.setUserIdAttribute(uxo.userIdAttribute());
    mapping.setUserObjectClass(uxo.userObjectClass());
    mapping.setUserBaseDn(uxo.userBaseDn());
    mapping.setUserRealNameAttribute(uxo.userRealNameAttribute());
    mapping.setUserSubtree(uxo.userSubtree());
    mapping.setGroupSubtree(uxo.groupSubtree());
    mapping.setUserMemberOfAttribute(uxo.userMemberOfAttribute());
    mapping.setLdapFilter(uxo.ldapFilter());
    return mapping;
  }
}
