/*
 * Fetches the pro-edition LDAP server list from the migration source through LdapEndpoint under
 * the key NAME and rebuilds the target LDAP configuration from it. ingest first calls clearAll,
 * then turns each LdapConfigurationXO into a Connection plus a Mapping, wraps them in a new
 * LdapConfiguration and registers it with ldapConfigurationManager. Source settings with no target
 * counterpart (backup mirror host, port and protocol, cache timeout, preferred password encoding)
 * are only reported, to both the class logger and the current StepContext. The auth-scheme and
 * protocol maps, passwordHelper, ldapConfigurationManager and clearAll are inherited from
 * LdapIngesterSupport.
 */
package com.telralix.nexus.migration.config.ingesters;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.config.ConfigurationIngesterSupport;
import com.telralix.nexus.migration.plan.StepContext;

import jakarta.inject.Singleton;

import java.util.List;

import org.sonatype.nexus.ldap.persist.entity.Connection;
import org.sonatype.nexus.ldap.persist.entity.LdapConfiguration;
import org.sonatype.nexus.ldap.persist.entity.Mapping;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Lazy
@ConditionalOnEdition(pro = true)
@Component
@Singleton
@Qualifier(LdapProIngester.NAME)
public class LdapProIngester
    extends LdapIngesterSupport
{
  /**
   * NAME is both the bean qualifier and the key passed to the endpoint's get, so changing it
   * changes both.
   */
  public static final String NAME = "ldapPro";

  /**
   * Every field except preferredPasswordEncoding is copied one-to-one onto a Mapping in ingest;
   * that one only produces a warning when it is non-null.
   */
  @VisibleForTesting
  public record UserAndGroupConfigXO(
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
      String ldapFilter,
      String preferredPasswordEncoding)
  {}

  @VisibleForTesting
  public interface LdapEndpoint
      extends ConfigurationIngesterSupport.Endpoint<LdapConfigurationListXO>
  {}

  /**
   * name becomes the configuration name, connectionInfo feeds the Connection and its Host, and
   * userAndGroupConfig feeds the Mapping.
   */
  @VisibleForTesting
  public record LdapConfigurationXO(String name, ConnectionInfoXO connectionInfo, UserAndGroupConfigXO userAndGroupConfig) {}

  // the ldap configurations are keyed in a "ldapServers" field
  @VisibleForTesting
  public record LdapConfigurationListXO(List<LdapConfigurationXO> ldapServers)
  {}

  /**
   * backupMirrorHost, backupMirrorPort, backupMirrorProtocol and cacheTimeout are read only to
   * warn about them; the other fields go onto the Connection or its Host.
   */
  @VisibleForTesting
  public record ConnectionInfoXO(String searchBase, String systemUsername, String systemPassword,
                                 String authScheme,
                                 String protocol, String host, int port,
                                 String realm,
                                 int cacheTimeout,
                                 int connectionRetryDelay,
                                 int connectionTimeout,
                                 String backupMirrorHost, int backupMirrorPort, String backupMirrorProtocol) {}

  @Override
  public void ingest() {
    // get supplies the endpoint proxy and a token to the lambda, which asks for the data stored
    // under NAME.
    LdapConfigurationListXO config = get(LdapEndpoint.class, (endpoint, token) -> endpoint.get(NAME, token));

    StepContext context = StepContext.getCurrent();
    // clearAll runs before the empty check, so it happens even when the source has nothing to
    // ingest.
    clearAll();
    // A null response, a null list and an empty list all end here with one warning and no servers
    // added.
    if (config == null || config.ldapServers == null || config.ldapServers.isEmpty()) {
      log.warn("no ldap configuration to ingest");
      return;
    }

    // Servers are handled in list order and each is registered on its own; nothing here merges or
    // skips entries with the same name.
    config.ldapServers().forEach(it -> {
      // log anything that isn't supported
      if (it.connectionInfo.backupMirrorHost != null) {
        log.warn("BackupMirrorHost is no longer supported, ignoring: {}", it.connectionInfo.backupMirrorHost);
        context.log("BackupMirrorHost is no longer supported, ignoring: %s", it.connectionInfo.backupMirrorHost);
      }
      // The port is a primitive int, so zero stands for unset and only a positive value triggers
      // the warning.
      if (it.connectionInfo.backupMirrorPort > 0) {
        log.warn("BackupMirrorPort is no longer supported, ignoring: {}", it.connectionInfo.backupMirrorPort);
        context.log("BackupMirrorPort is no longer supported, ignoring: %s", it.connectionInfo.backupMirrorPort);
      }
      if (it.connectionInfo.backupMirrorProtocol != null) {
        log.warn("BackupMirrorProtocol is no longer supported, ignoring: {}", it.connectionInfo.backupMirrorProtocol);
        context.log("BackupMirrorProtocol is no longer supported, ignoring: %s", it.connectionInfo.backupMirrorProtocol);
      }
      // Same rule as the mirror port: a cacheTimeout of 0 is treated as not configured.
      if (it.connectionInfo.cacheTimeout > 0) {
        log.warn("CacheTimeout is no longer supported, ignoring: {}", it.connectionInfo.cacheTimeout);
        context.log("CacheTimeout is no longer supported, ignoring: %s", it.connectionInfo.cacheTimeout);
      }

      if (it.userAndGroupConfig.preferredPasswordEncoding != null) {
        log.warn("PreferredPasswordEncoding is no longer supported, ignoring: {}",
            it.userAndGroupConfig.preferredPasswordEncoding);
        context.log("PreferredPasswordEncoding is no longer supported, ignoring: %s",
            it.userAndGroupConfig.preferredPasswordEncoding);
      }

      // set up the connection
      Connection connection = new Connection();
      // Source auth scheme and protocol strings are translated through lookup maps rather than
      // copied, because the target uses its own values.
      connection.setAuthScheme(AUTH_SCHEME_MAP.get(it.connectionInfo.authScheme));
      connection.setConnectionRetryDelay(it.connectionInfo.connectionRetryDelay);
      connection.setConnectionTimeout(it.connectionInfo.connectionTimeout);
      // The incident limit is fixed at 3 because ConnectionInfoXO has no such field to copy.
      connection.setMaxIncidentsCount(3);
      Connection.Host host = new Connection.Host();
      host.setHostName(it.connectionInfo.host);
      host.setPort(it.connectionInfo.port);
      host.setProtocol(PROTOCOL_MAP.get(it.connectionInfo.protocol));
      connection.setHost(host);
      connection.setSaslRealm(it.connectionInfo.realm);
      connection.setSearchBase(it.connectionInfo.searchBase);
      // The source password is passed through passwordHelper.tryDecrypt before being stored as the
      // raw system password.
      connection.setRawSystemPassword(passwordHelper.tryDecrypt(it.connectionInfo.systemPassword));
      connection.setSystemUsername(it.connectionInfo.systemUsername);

      // set up the mapping
      Mapping mapping = new Mapping();
      mapping.setEmailAddressAttribute(it.userAndGroupConfig.emailAddressAttribute);
      mapping.setGroupBaseDn(it.userAndGroupConfig.groupBaseDn);
      mapping.setGroupIdAttribute(it.userAndGroupConfig.groupIdAttribute);
      mapping.setGroupMemberAttribute(it.userAndGroupConfig.groupMemberAttribute);
      mapping.setGroupMemberFormat(it.userAndGroupConfig.groupMemberFormat);
      mapping.setGroupObjectClass(it.userAndGroupConfig.groupObjectClass);
      mapping.setGroupSubtree(it.userAndGroupConfig.groupSubtree);
      mapping.setLdapFilter(it.userAndGroupConfig.ldapFilter);
      mapping.setLdapGroupsAsRoles(it.userAndGroupConfig.ldapGroupsAsRoles);
      mapping.setUserBaseDn(it.userAndGroupConfig.userBaseDn);
      mapping.setUserIdAttribute(it.userAndGroupConfig.userIdAttribute);
      mapping.setUserMemberOfAttribute(it.userAndGroupConfig.userMemberOfAttribute);
      mapping.setUserObjectClass(it.userAndGroupConfig.userObjectClass);
      mapping.setUserPasswordAttribute(it.userAndGroupConfig.userPasswordAttribute);
      mapping.setUserRealNameAttribute(it.userAndGroupConfig.userRealNameAttribute);
      mapping.setUserSubtree(it.userAndGroupConfig.userSubtree);

      // make the configuration
      LdapConfiguration newConfig = ldapConfigurationManager.newConfiguration();
      newConfig.setName(it.name);
      newConfig.setConnection(connection);
      newConfig.setMapping(mapping);
      // The configuration comes from ldapConfigurationManager.newConfiguration and is added only
      // after name, connection and mapping are all set.
      ldapConfigurationManager.addLdapServerConfiguration(newConfig);
    });
  }
}
