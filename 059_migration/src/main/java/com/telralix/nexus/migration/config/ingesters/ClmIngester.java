/*
 * Migrates IQ server connection settings into a clm capability, then checks the firewall
 * connection if any migrated repository has audit enabled. ingest fetches the configuration
 * through the inherited get helper. It then creates, updates or removes the clm capability to
 * match that configuration, and finally runs the firewall check, whose failures are only logged.
 * isFirewallEnabled reads the repository steps of the migration plan's PREPARE phase to decide
 * whether that check runs.
 */
package com.telralix.nexus.migration.config.ingesters;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.MigrationService;
import com.telralix.nexus.migration.config.ConfigurationIngesterSupport;
import com.telralix.nexus.migration.firewall.FirewallMigrationFacade;
import com.telralix.nexus.migration.plan.Step;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.sonatype.nexus.capability.CapabilityReference;
import org.sonatype.nexus.capability.CapabilityReferenceFilterBuilder;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.capability.CapabilityType;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.security.PasswordHelper;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Implementation to import CLM configuration.
 */
@Lazy
@ConditionalOnEdition(pro = true, community = true)
@Component
@Qualifier(ClmIngester.NAME)
@Singleton
public class ClmIngester
    extends ConfigurationIngesterSupport
{
  /**
   * Endpoint name passed to get, and the qualifier this ingester is registered under.
   */
  static public final String NAME = "capability.iq";

  /**
   * REST Endpoint interface for retrieving the config.
   */
  @VisibleForTesting
  public static interface ClmEndpoint
      extends Endpoint<ClmConfigurationXO>
  {
  }

  /**
   * Configuration holder.
   */
  @VisibleForTesting
  public static record ClmConfigurationXO(
      String url,
      String timeout,
      String properties,
      String authenticationType,
      String username,
      String password,
      boolean useTrustStore,
      boolean enabled)
  {
  }

  public static final CapabilityType CLM_TYPE = CapabilityType.capabilityType("clm");

  private final CapabilityRegistry capabilityRegistry;

  private final PasswordHelper passwordHelper;

  private final MigrationService migrationService;

  private final RepositoryManager repositoryManager;

  private final FirewallMigrationFacade firewallMigrationFacade;

  @Inject
  public ClmIngester(final CapabilityRegistry capabilityRegistry,
                     final PasswordHelper passwordHelper,
                     final MigrationService migrationService,
                     final RepositoryManager repositoryManager,
                     final FirewallMigrationFacade firewallMigrationFacade) {
    this.capabilityRegistry = checkNotNull(capabilityRegistry);
    this.passwordHelper = checkNotNull(passwordHelper);
    this.migrationService = checkNotNull(migrationService);
    this.repositoryManager = checkNotNull(repositoryManager);
    this.firewallMigrationFacade = checkNotNull(firewallMigrationFacade);
  }

  @Override
  public void ingest() {
    // Null means the source has no CLM configuration, which leads to removal of any existing
    // capability below.
    ClmConfigurationXO clmConfigurationXO = get(ClmEndpoint.class, (endpoint, token) -> endpoint.get(NAME, token));

    // Looked up before branching, so the same reference decides between update, add and removal.
    CapabilityReference capabilityRef = findCapability(CLM_TYPE);

    if (clmConfigurationXO != null) {
      Map<String, String> properties = new HashMap<>();
      properties.put("username", clmConfigurationXO.username());
      // The password goes through tryDecrypt before it becomes a capability property.
      properties.put("password", passwordHelper.tryDecrypt(clmConfigurationXO.password()));
      properties.put("url", clmConfigurationXO.url());
      properties.put("timeout", clmConfigurationXO.timeout());
      properties.put("properties", clmConfigurationXO.properties());
      properties.put("authenticationType", clmConfigurationXO.authenticationType());
      // The boolean is stored as the string "true" or "false", like every other value in this
      // string map.
      properties.put("useTrustStore", String.valueOf(clmConfigurationXO.useTrustStore()));

      // Updating keeps the existing capability id; otherwise a new capability is added, with the
      // source's enabled flag in both cases.
      if (capabilityRef != null) {
        capabilityRegistry.update(capabilityRef.context().id(), clmConfigurationXO.enabled(), null, properties);
      }
      else {
        capabilityRegistry.add(CLM_TYPE, clmConfigurationXO.enabled(), null, properties);
      }
    }
    else if (capabilityRef != null) {
      capabilityRegistry.remove(capabilityRef.context().id());
    }

    // Runs whether or not CLM configuration was found; an exception from verifyConnection is
    // logged and swallowed, so ingest still completes.
    if (isFirewallEnabled()) {
      try {
        firewallMigrationFacade.verifyConnection();
      }
      catch (Exception e) {
        log.error("Failed to migrate firewall configuration", e);
      }
    }
  }

  /**
   * Returns the first clm capability, including ones not exposed, or null when there is none; if
   * several exist, only the first is touched.
   */
  private CapabilityReference findCapability(final CapabilityType type) {
    return capabilityRegistry.get(new CapabilityReferenceFilterBuilder.CapabilityReferenceFilter().withType(type)
            .includeNotExposed())
        .stream()
        .findFirst()
        .orElse(null);
  }

  /**
   * Scans PREPARE steps of type migration.repository and reads each step's repository name. It
   * skips steps without a name and names the repository manager does not know, then keeps
   * repositories with audit enabled; one match is enough to return true.
   */
  private boolean isFirewallEnabled() {
    // firewall counts as enabled when any migrated repository has audit enabled
    Collection<String> repositoryNames = migrationService.getAssistant()
        .getPlan()
        .getSteps("PREPARE")
        .stream()
        .filter(step -> "migration.repository".equals(step.getType()))
        .map(Step::getConfiguration)
        .map(conf -> Objects.toString(conf.get("repository"), null))
        .filter(Objects::nonNull)
        .map(repositoryManager::get)
        .filter(Objects::nonNull)
        .filter(firewallMigrationFacade::isAuditEnabled)
        .map(Repository::getName)
        .collect(Collectors.toList());
    log.debug("Repositories which have audit/quarantine enabled: {}", repositoryNames);
    return !repositoryNames.isEmpty();
  }
}
