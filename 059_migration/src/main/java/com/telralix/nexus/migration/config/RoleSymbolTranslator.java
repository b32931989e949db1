/*
 * Turns legacy role and privilege symbols into lists of current privilege or role ids. translate
 * looks each symbol up in a table that getMappings fills on first use. The table holds fixed
 * entries plus format-specific entries, which are added only when the matching repository-view
 * privilege exists in the security configuration. Unmapped symbols pass through unchanged unless
 * they start with "nx2", in which case they are dropped, and comma-separated values expand into
 * several ids. The table is built once per instance, so privileges created after the first call do
 * not change it.
 */
package com.telralix.nexus.migration.config;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.security.config.SecurityConfigurationManager;
import org.sonatype.nexus.security.privilege.NoSuchPrivilegeException;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.Map.entry;

/**
 * {@link Component} to translate old symbol to new Privilege Ids, Role Ids or simply Repository Format.
 */
@Singleton
@Lazy
@ConditionalOnEdition(pro = true, community = true)
@Component
public class RoleSymbolTranslator
    extends ComponentSupport
{
  /**
   * Prefix of the legacy keys built in maybeAddFormatPrivileges.
   */
  private static final String NX2_PRIVILEGE_PREFIX = "nx2-";

  /**
   * Prefix of the current repository-view privilege ids produced for each format.
   */
  private static final String REPO_VIEW_PRIVILEGE_PREFIX = "nx-repository-view-";

  private final SecurityConfigurationManager securityConfigurationManager;

  /**
   * Per-instance table, empty until the first getMappings call; its emptiness is the only signal
   * that it still needs filling.
   */
  private final Map<String, String> MAPPING = new HashMap<>();

  @Inject
  public RoleSymbolTranslator(final SecurityConfigurationManager securityConfigurationManager) {
    this.securityConfigurationManager = checkNotNull(securityConfigurationManager);
  }

  /**
   * translate a symbol to a privilege/role id
   *
   * @return list of privilege/role ids
   */
  public List<String> translate(final String symbol) {
    return translate(List.of(symbol));
  }

  /**
   * For each symbol, takes the mapped value or, if unmapped, the fallback from symbol(); nulls are
   * then dropped and comma lists split in order. Example: ["nx2-anonymous", "nx2-unknown",
   * "custom"] gives nx-healthcheck-summary-read, nx-healthcheck-read, nx-search-read, custom.
   */
  public List<String> translate(final List<String> symbols) {
    return symbols.stream()
        .map(symbol -> getMappings().getOrDefault(symbol, symbol(symbol)))
        .filter(Objects::nonNull)
        .flatMap(roleId -> roleId.contains(",") ? Stream.of(roleId.split(",")) : Stream.of(roleId))
        .collect(Collectors.toList());
  }

  /**
   * Fallback for unmapped symbols: null for anything starting with "nx2", so "nx2x" is dropped
   * too, otherwise the symbol unchanged.
   */
  @Nullable
  private static String symbol(final String roleId) {
    return roleId.startsWith("nx2") ? null : roleId;
  }

  /**
   * True only when readPrivilege returns a non-null privilege; a NoSuchPrivilegeException counts
   * as absent and is not propagated.
   */
  private boolean privilegeExists(final String id) {
    try {
      if (securityConfigurationManager.readPrivilege(id) != null) {
        return true;
      }
    }
    catch (NoSuchPrivilegeException e) {
      return false;
    }
    return false;
  }

  /**
   * The fixed entries must go in before addDynamicPrivilegeMappings runs, because that method
   * calls back into getMappings, and only a non-empty table stops the fill from starting again and
   * recursing without end.
   */
  private Map<String, String> getMappings() {
    if (MAPPING.isEmpty()) {
      MAPPING.putAll(Map.ofEntries(
          entry("nx2-nx-admin", "nx-admin"),
          entry("nx2-nx-deployment", "nx-deployment"),
          entry("nx2-nx-developer", "nx-developer"),
          entry("nx2-anonymous", "nx-healthcheck-summary-read,nx-healthcheck-read,nx-search-read"),
          entry("nx2-analytics", "nx-analytics-all"),
          entry("nx2-any-all-view", "nx-repository-view-*-*-browse"),
          entry("nx2-atlas", "nx-atlas-all"),
          entry("nx2-metrics-endpoints", "nx-metrics-all"),
          entry("nx2-nx-apikey-access", "nx-apikey-all"),
          entry("nx2-repository-any-full", "nx-repository-view-*-*-*"),
          entry("nx2-repository-any-read", "nx-repository-view-*-*-read"),
          entry("nx2-ssl-truststore-admin", "nx-ssl-truststore-all"),
          entry("nx2-ssl-truststore-view", "nx-ssl-truststore-read"),
          entry("nx2-ui-basic", "nx-userschangepw"),
          entry("nx2-ui-capabilities-admin", "nx-capabilities-all"),
          entry("nx2-ui-crowd-admin", "nx-crowd-all"),
          entry("nx2-ui-enterprise-ldap-admin", "nx-ldap-all"),
          entry("nx2-ui-healthcheck-alerts-read", "nx-healthcheck-alerts-read"),
          entry("nx2-ui-healthcheck-detail-read", "nx-healthcheck-detail-read"),
          entry("nx2-ui-healthcheck-full", "nx-healthcheck-update"),
          entry("nx2-ui-healthcheck-read", "nx-healthcheck-read,nx-healthcheck-summary-read"),
          entry("nx2-ui-ldap-admin", "nx-ldap-all"),
          entry("nx2-ui-licensing", "nx-licensing-all"),
          entry("nx2-ui-logs-config-files", "nx-logging-read"),
          entry("nx2-ui-plugin-console", "nx-bundles-read"),
          entry("nx2-ui-privileges-admin", "nx-privileges-all"),
          entry("nx2-ui-repository-admin", "nx-repository-admin-*-*-*"),
          entry("nx2-ui-repository-targets-admin", "nx-selectors-all"),
          entry("nx2-ui-roles-admin", "nx-roles-all"),
          entry("nx2-ui-scheduled-tasks-admin", "nx-tasks-all"),
          entry("nx2-ui-search", "nx-search-read"),
          entry("nx2-ui-server-admin", "nx-settings-all"),
          entry("nx2-ui-users-admin", "nx-users-all"),
          entry("nx2-usertoken-admin", "nx-usertoken-user,nx-usertoken-users,nx-usertoken-settings"),
          entry("nx2-usertoken-basic", "nx-usertoken-current"),
          entry("nx2-wonderland", "nx-wonderland-all")
      ));
      addDynamicPrivilegeMappings();
    }
    return MAPPING;
  }

  /**
   * Adds maven2 entries, under keys that have no format part, when nx-repository-view-maven2-*-*
   * exists, then tries npm, nuget, rubygems and the legacy site format, which maps to raw.
   */
  private void addDynamicPrivilegeMappings() {
    if (privilegeExists("nx-repository-view-maven2-*-*")) {
      getMappings().put("nx2-repo-all-full", "nx-repository-view-maven2-*-*");
      getMappings().put("nx2-maven2-all-view", "nx-repository-view-maven2-*-browse");
      getMappings().put("nx2-repo-all-read", "nx-repository-view-maven2-*-read");
    }
    maybeAddFormatPrivileges("npm", "npm");
    maybeAddFormatPrivileges("nuget", "nuget");
    maybeAddFormatPrivileges("rubygems", "rubygems");
    maybeAddFormatPrivileges("site", "raw");
  }

  /**
   * Checks only the all-actions privilege, then adds three keys. Example: ("site", "raw") with
   * nx-repository-view-raw-*-* present maps nx2-site-all-full, nx2-site-all-read and
   * nx2-site-all-view to nx-repository-view-raw-*-*, nx-repository-view-raw-*-read and
   * nx-repository-view-raw-*-browse.
   */
  private void maybeAddFormatPrivileges(final String nx2Format, final String nx3Format) {
    if (privilegeExists(REPO_VIEW_PRIVILEGE_PREFIX + nx3Format + "-*-*")) {
      getMappings().put(NX2_PRIVILEGE_PREFIX + nx2Format + "-all-full", REPO_VIEW_PRIVILEGE_PREFIX + nx3Format + "-*-*");
      getMappings().put(NX2_PRIVILEGE_PREFIX + nx2Format + "-all-read", REPO_VIEW_PRIVILEGE_PREFIX + nx3Format + "-*-read");
      getMappings().put(NX2_PRIVILEGE_PREFIX + nx2Format + "-all-view", REPO_VIEW_PRIVILEGE_PREFIX + nx3Format + "-*-browse");
    }
  }
}
