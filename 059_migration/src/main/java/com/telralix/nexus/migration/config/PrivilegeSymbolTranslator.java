/*
 * Turns privilege ids from the old server into the privilege ids used here. `translate` looks each
 * symbol up in a fixed `MAPPING` table first. If the symbol is not in the table, the fallback from
 * `symbol` applies: "nx2-repository-<name>" becomes a browse privilege built from the local
 * repository's format, any other "nx2" id becomes null, and an id without that prefix passes
 * through unchanged. Table values may hold several comma-separated ids, and each becomes its own
 * list entry. Null results are dropped, so the output can be longer or shorter than the input.
 */
package com.telralix.nexus.migration.config;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Utility class to translate old privilege symbols to new privilege symbols
 * key = old symbol (used as: nx2-{oldSymbol})
 * values = could be comma separated values of new privilege ids.
 *          Each value is returned as a separate new privilege id.
 */
@Lazy
@ConditionalOnEdition(pro = true, community = true)
@Component
@Singleton
public class PrivilegeSymbolTranslator
    extends ComponentSupport
{
  private static final String NX_LDAP_READ = "nx-ldap-read";
  private static final String NX_LDAP_UPDATE = "nx-ldap-update";

  /**
   * Built once when the class loads; `Map.ofEntries` yields an immutable map and rejects duplicate
   * keys.
   */
  private static final Map<String, String> MAPPING = createMapping();

  /**
   * Used only to resolve the format of a repository named in a per-repository view privilege.
   */
  private final RepositoryManager repositoryManager;

  @Inject
  public PrivilegeSymbolTranslator(final RepositoryManager repositoryManager) {
    this.repositoryManager = Preconditions.checkNotNull(repositoryManager);
  }

  // Only a 1:N relationship is supported: one old symbol may map to several new privilege ids.

  public List<String> translate(final String symbol) {
    // Wraps the single symbol and reuses the list version; the result can still hold zero or
    // several ids.
    return translate(Collections.singletonList(symbol));
  }

  /**
   * Example: ["nx2-security-admin", "nx2-foo", "custom"] gives [nx-users-all, nx-roles-all,
   * nx-privileges-all, custom]. The table value is split into three ids, and "nx2-foo" is
   * unmapped, so it becomes null and is filtered out. An empty input list gives an empty result.
   */
  public List<String> translate(final List<String> symbols) {
    return symbols.stream().map(symbol -> {
      // The default argument `symbol(symbol)` is evaluated for every symbol, even when the table
      // has a match, because Java evaluates arguments before the call. A null symbol therefore
      // throws NullPointerException inside `symbol`.
      String privilegeId = MAPPING.getOrDefault(symbol, symbol(symbol));
      log.trace("Translate {} -> {}", symbol, privilegeId);
      // A null id is wrapped as a one-element array so the null survives until the `nonNull`
      // filter below. The split does no trimming, which matches table values written without
      // spaces.
      return privilegeId == null || !privilegeId.contains(",") ? new String[]{privilegeId} : privilegeId.split(",");
    })
        .flatMap(Arrays::stream)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  @Nullable
  private String symbol(final String privilegeId) {
    // Checked before the general "nx2" test, so per-repository ids are translated instead of
    // dropped.
    if (privilegeId.startsWith("nx2-repository-")) {
      return translateViewPrivilege(privilegeId);
    }
    // Any other old-style id that the table does not map has no translation and is discarded.
    if (privilegeId.startsWith("nx2")) {
      return null;
    }
    else {
      // Ids without the old prefix, such as privileges already in the new form, are returned as
      // they are.
      return privilegeId;
    }
  }

  private String translateViewPrivilege(final String privilegeId) {
    // Everything after the prefix is taken as the repository name, so "nx2-repository-all" gives
    // "all".
    String repoName = privilegeId.substring("nx2-repository-".length());

    if ("all".equals(repoName)) {
      // "all" stands for every repository, so the result uses wildcards for both format and
      // repository name.
      return "nx-repository-view-*-*-browse";
    }

    // The repository must already exist locally, because its format is part of the new id.
    Repository repository = repositoryManager.get(repoName);
    if (repository == null) {
      log.info("Can't determine repository and/or format from privilege '{}', moving along without it.", privilegeId);
      // A null result drops this privilege from the output.
      return null;
    }

    // Example: for "nx2-repository-releases", with a local repository named releases whose format
    // value is raw, the result is "nx-repository-view-raw-releases-browse".
    return "nx-repository-view-" + repository.getFormat().getValue() + "-" + repoName + "-browse";
  }

  /**
   * Keys are old ids and values are new ids; a value with commas expands into several privileges,
   * as "nx2-security-admin" does. Several old ids can map to the same new id, as the many LDAP and
   * search entries do.
   */
  private static Map<String, String> createMapping() {
    return Map.ofEntries(
        Map.entry("nx2-settings-read", "nx-settings-read"),
        Map.entry("nx2-settings-update", "nx-settings-update"),
        Map.entry("nx2-repositories-create", "nx-repository-admin-*-*-add"),
        Map.entry("nx2-repositories-read", "nx-repository-admin-*-*-read"),
        Map.entry("nx2-repositories-update", "nx-repository-admin-*-*-edit"),
        Map.entry("nx2-repositories-delete", "nx-repository-admin-*-*-delete"),
        Map.entry("nx2-index-read", "nx-search-read"),
        Map.entry("nx2-checksum-search", "nx-search-read"),
        Map.entry("nx2-tasks-create", "nx-tasks-create"),
        Map.entry("nx2-tasks-read", "nx-tasks-read"),
        Map.entry("nx2-tasks-update", "nx-tasks-update"),
        Map.entry("nx2-tasks-delete", "nx-tasks-delete"),
        Map.entry("nx2-privileges-create", "nx-privileges-create"),
        Map.entry("nx2-privileges-read", "nx-privileges-read"),
        Map.entry("nx2-privileges-update", "nx-privileges-update"),
        Map.entry("nx2-privileges-delete", "nx-privileges-delete"),
        Map.entry("nx2-roles-create", "nx-roles-create"),
        Map.entry("nx2-roles-read", "nx-roles-read"),
        Map.entry("nx2-roles-update", "nx-roles-update"),
        Map.entry("nx2-roles-delete", "nx-roles-delete"),
        Map.entry("nx2-users-create", "nx-users-create"),
        Map.entry("nx2-users-read", "nx-users-read"),
        Map.entry("nx2-users-update", "nx-users-update"),
        Map.entry("nx2-users-delete", "nx-users-delete"),
        Map.entry("nx2-logging-read", "nx-logging-read"),
        Map.entry("nx2-targets-create", "nx-selectors-create"),
        Map.entry("nx2-targets-read", "nx-selectors-read"),
        Map.entry("nx2-targets-update", "nx-selectors-update"),
        Map.entry("nx2-targets-delete", "nx-selectors-delete"),
        Map.entry("nx2-userschangepw", "nx-userschangepw"),
        Map.entry("nx2-artifact-create", "nx-component-upload"),
        Map.entry("nx2-tasks-run", "nx-tasks-run"),
        Map.entry("nx2-logging-update", "nx-logging-update"),
        Map.entry("nx2-apikey-access", "nx-apikey-all"),
        Map.entry("nx2-nexus-admin", "nx-all"),
        Map.entry("nx2-security-admin", "nx-users-all,nx-roles-all,nx-privileges-all"),
        Map.entry("nx2-analytics-all", "nx-analytics-all"),
        Map.entry("nx2-atlas-all", "nx-atlas-all"),
        Map.entry("nx2-capabilities-create-read", "nx-capabilities-create"),
        Map.entry("nx2-capabilities-read", "nx-capabilities-read"),
        Map.entry("nx2-capabilities-update-read", "nx-capabilities-update"),
        Map.entry("nx2-capabilities-delete-read", "nx-capabilities-delete"),
        Map.entry("nx2-crowd-config-read", "nx-crowd-read"),
        Map.entry("nx2-crowd-config-update", "nx-crowd-update"),
        Map.entry("nx2-enterprise-ldap-create", "nx-ldap-create"),
        Map.entry("nx2-enterprise-ldap-read", "nx-ldap-read"),
        Map.entry("nx2-enterprise-ldap-update", "nx-ldap-update"),
        Map.entry("nx2-enterprise-ldap-delete", "nx-ldap-delete"),
        Map.entry("nx2-ldap-conn-read", "nx-ldap-read"),
        Map.entry("nx2-ldap-conn-update", "nx-ldap-update"),
        Map.entry("nx2-ldap-user-group-conf-read", "nx-ldap-read"),
        Map.entry("nx2-ldap-user-group-conf-update", "nx-ldap-update"),
        Map.entry("nx2-ldap-user-role-map-create", "nx-ldap-create"),
        Map.entry("nx2-ldap-user-role-map-delete", "nx-ldap-delete"),
        Map.entry("nx2-ldap-user-role-map-read", "nx-ldap-read"),
        Map.entry("nx2-ldap-user-role-map-update", "nx-ldap-update"),
        Map.entry("nx2-licensing-create", "nx-licensing-create"),
        Map.entry("nx2-licensing-read", "nx-licensing-read"),
        Map.entry("nx2-licensing-uninstall", "nx-licensing-uninstall"),
        Map.entry("nx2-metrics-endpoints", "nx-metrics-all"),
        Map.entry("nx2-nexus-healthcheck-alerts-read", "nx-healthcheck-alerts-read"),
        Map.entry("nx2-nexus-healthcheck-alerts-update", "nx-healthcheck-alerts-update"),
        Map.entry("nx2-nexus-healthcheck-detail-read", "nx-healthcheck-detail-read"),
        Map.entry("nx2-nexus-healthcheck-read", "nx-healthcheck-read"),
        Map.entry("nx2-nexus-healthcheck-summary-read", "nx-healthcheck-summary-read"),
        Map.entry("nx2-nexus-healthcheck-update", "nx-healthcheck-update"),
        Map.entry("nx2-npm-create", "nx-repository-view-npm-*-add"),
        Map.entry("nx2-npm-read", "nx-repository-view-npm-*-read"),
        Map.entry("nx2-npm-update", "nx-repository-view-npm-*-edit"),
        Map.entry("nx2-npm-delete", "nx-repository-view-npm-*-delete"),
        Map.entry("nx2-nuget-create", "nx-repository-view-nuget-*-add"),
        Map.entry("nx2-nuget-read", "nx-repository-view-nuget-*-read"),
        Map.entry("nx2-nuget-update", "nx-repository-view-nuget-*-edit"),
        Map.entry("nx2-nuget-delete", "nx-repository-view-nuget-*-delete"),
        Map.entry("nx2-plugin-infos-read", "nx-bundles-read"),
        Map.entry("nx2-rubygems-create", "nx-repository-view-rubygems-*-add"),
        Map.entry("nx2-rubygems-read", "nx-repository-view-rubygems-*-read"),
        Map.entry("nx2-rubygems-update", "nx-repository-view-rubygems-*-edit"),
        Map.entry("nx2-rubygems-delete", "nx-repository-view-rubygems-*-delete"),
        Map.entry("nx2-site-create", "nx-repository-view-raw-*-add"),
        Map.entry("nx2-site-read", "nx-repository-view-raw-*-read"),
        Map.entry("nx2-site-update", "nx-repository-view-raw-*-edit"),
        Map.entry("nx2-site-delete", "nx-repository-view-raw-*-delete"),
        Map.entry("nx2-ssl-truststore-create", "nx-ssl-truststore-create"),
        Map.entry("nx2-ssl-truststore-read", "nx-ssl-truststore-read"),
        Map.entry("nx2-ssl-truststore-update", "nx-ssl-truststore-update"),
        Map.entry("nx2-ssl-truststore-delete", "nx-ssl-truststore-delete"),
        Map.entry("nx2-usertoken-current", "nx-usertoken-current"),
        Map.entry("nx2-usertoken-settings", "nx-usertoken-settings"),
        Map.entry("nx2-usertoken-user", "nx-usertoken-user"),
        Map.entry("nx2-usertoken-users", "nx-usertoken-users"),
        Map.entry("nx2-wonderland-all", "nx-wonderland-all")
    );
  }
}
