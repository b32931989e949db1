/*
 * Per-repository Firewall audit capability. Its lifecycle callbacks set the audit and quarantine
 * flags in RepositoryAttributeStorage, start and stop audit tasks, verify the IQ connection, and
 * turn off removeQuarantinedVersions on npm and pypi repositories. onActivate records the
 * repository in currentRepositoryName, and onUpdate compares against it to choose between an
 * in-place quarantine change and a passivate-then-activate switch. onCreate, onActivate,
 * onPassivate and onRemove skip their storage and task work while EventHelper reports replication.
 * renderStatus turns the stored state into a status message.
 */
package com.telralix.nexus.clm.internal.capability;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.ClmConnector;
import com.telralix.nexus.clm.FirewallAuditCapabilityConfiguration;
import com.telralix.nexus.clm.RepositoryAttributeStorage;
import com.telralix.nexus.clm.internal.FirewallIgnorePatternsTaskManager;
import com.telralix.nexus.clm.internal.FirewallTaskManager;
import com.telralix.nexus.clm.internal.IQErrorManager;

import java.util.List;
import java.util.Map;

import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.capability.CapabilitySupport;
import org.sonatype.nexus.capability.Condition;
import org.sonatype.nexus.capability.condition.NexusConditions;
import org.sonatype.nexus.capability.firewall.FirewallCapability;
import org.sonatype.nexus.common.event.EventHelper;
import org.sonatype.nexus.common.template.TemplateParameters;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.capability.RepositoryConditions;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Capability specific for supported repositories to evaluate provided metadata info with IQ
 */
@Component("firewall.audit")
@Scope("prototype")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class FirewallAuditCapability
    extends CapabilitySupport<FirewallAuditCapabilityConfiguration>
{
  /**
   * Together with PYPI_FORMAT_NAME, this limits the repositories that disablePccsConfigurations
   * changes to these two formats.
   */
  private static final String NPM_FORMAT_NAME = "npm";

  private static final String PYPI_FORMAT_NAME = "pypi";

  /**
   * Attribute key set to false inside the repository's format-named attribute section, for example
   * attributes("pypi").
   */
  private static final String REMOVE_QUARANTINED_KEY = "removeQuarantinedVersions";

  private final RepositoryManager repositoryManager;

  private final CapabilityRegistry capabilityRegistry;

  private final RepositoryAttributeStorage repositoryAttributeStorage;

  private final FirewallIgnorePatternsTaskManager firewallIgnorePatternsTaskManager;

  private final FirewallTaskManager firewallTaskManager;

  /**
   * Resolved once in the constructor from NexusConditions.active(). onPassivate checks it to skip
   * cleanup when the instance is not active.
   */
  private final Condition nexusActiveCondition;

  private final RepositoryConditions repositoryConditions;

  private final IQErrorManager iqErrorManager;

  private final ClmConnector clmConnector;

  /**
   * Optional bean that may be null. When it is null, onActivate verifies the connection
   * synchronously through IQErrorManager.
   */
  private final FirewallVerificationService verificationService;

  /**
   * Repository name from the latest onActivate call. It is per instance because the bean is
   * prototype-scoped, it lets onUpdate detect a repository change, and it stays null until the
   * first activation.
   */
  private String currentRepositoryName;

  @Autowired
  public FirewallAuditCapability(
      final RepositoryManager repositoryManager,
      final RepositoryAttributeStorage repositoryAttributeStorage,
      final FirewallIgnorePatternsTaskManager firewallIgnorePatternsTaskManager,
      final FirewallTaskManager firewallTaskManager,
      final NexusConditions nexusConditions,
      final RepositoryConditions repositoryConditions,
      final IQErrorManager iqErrorManager,
      final ClmConnector clmConnector,
      final CapabilityRegistry capabilityRegistry,
      @Autowired(required = false) @Nullable final FirewallVerificationService verificationService)
  {
    this.repositoryManager = checkNotNull(repositoryManager);
    this.repositoryAttributeStorage = checkNotNull(repositoryAttributeStorage);
    this.firewallIgnorePatternsTaskManager = checkNotNull(firewallIgnorePatternsTaskManager);
    this.firewallTaskManager = checkNotNull(firewallTaskManager);
    this.nexusActiveCondition = checkNotNull(nexusConditions).active();
    this.repositoryConditions = checkNotNull(repositoryConditions);
    this.iqErrorManager = checkNotNull(iqErrorManager);
    this.clmConnector = checkNotNull(clmConnector);
    this.capabilityRegistry = checkNotNull(capabilityRegistry);
    this.verificationService = verificationService;
  }

  @Override
  protected FirewallAuditCapabilityConfiguration createConfig(final Map<String, String> properties) {
    return new FirewallAuditCapabilityConfiguration(properties);
  }

  @Override
  protected void onCreate(final FirewallAuditCapabilityConfiguration config) throws Exception {
    super.onCreate(config);
    String repositoryName = config.getRepositoryName();
    log.debug("Create auditing capability on repository: {}", repositoryName);

    // Audit starts switched off; only onActivate turns it on. Replicated events leave the stored
    // flag untouched.
    if (!EventHelper.isReplicating()) {
      repositoryAttributeStorage.setAuditEnabled(repositoryName, false);
    }
  }

  @Override
  protected void onActivate(final FirewallAuditCapabilityConfiguration config) throws Exception {
    String repositoryName = config.getRepositoryName();
    Repository repository = repositoryManager.get(repositoryName);
    // A repository that no longer resolves yields a null format, so isDockerRepository is false.
    // The format check below only picks the log level and never stops activation.
    String repositoryFormat = repository != null ? repository.getFormat().getValue() : null;
    boolean isDockerRepository = "docker".equals(repositoryFormat);
    if (FirewallCapability.isFirewallSupportedFormat(repositoryFormat)) {
      log.info("Activate auditing capability on repository: {}", repositoryName);
    }
    else {
      log.warn("Activate auditing capability on repository {} with unsupported format", repositoryName);
    }
    // Recorded before the replication check, so replicated activations still set the name that
    // onUpdate compares against.
    currentRepositoryName = repositoryName;

    // We don't want to trigger audit task while replicating
    if (!EventHelper.isReplicating()) {
      // The ignore-patterns task is started on every non-replicated activation, before the
      // per-repository flags are written.
      firewallIgnorePatternsTaskManager.startPeriodically();

      repositoryAttributeStorage.setAuditEnabled(repositoryName, true);
      boolean quarantineEnabled = config.isQuarantineEnabled();

      log.info("{} quarantine on repository: {}", quarantineEnabled ? "Enable" : "Disable", repositoryName);
      repositoryAttributeStorage.setQuarantineEnabled(repositoryName, quarantineEnabled);

      // If any repository already has errors, this one is added to IQErrorManager without a
      // verification attempt, and its audit task is not started either.
      if (repositoryAttributeStorage.hasErrors()) {
        log.warn("Skipped verifying IQ connection for the {} repository due to errors on other repositories",
            repositoryName);
        iqErrorManager.addErrorMessage(repositoryName);
      }
      else {
        // Asynchronous verification goes through the optional service; FirewallVerificationBarrier
        // waits for those pending verifications when it starts.
        if (verificationService != null) {
          verificationService.verifyAsync(repositoryName, iqErrorManager);
        } else {
          log.debug("FirewallVerificationService using synchronous verification for: {}", repositoryName);
          iqErrorManager.verifyConnection(repositoryName);
        }

        // Start the audit task, except for Docker repositories
        Long auditTimestamp = repositoryAttributeStorage.getAuditTimestamp(repositoryName);
        // Requires a stored audit timestamp, which is passed on as its decimal string (42L becomes
        // "42"). Docker repositories never get the task started here.
        if (auditTimestamp != null && !isDockerRepository) {
          firewallTaskManager.startAudit(repositoryName, auditTimestamp.toString());
        }
      }
    }
  }

  /**
   * Checks exists first because get can return null for an unknown name. An unknown repository
   * counts as offline, which makes onPassivate skip its cleanup.
   */
  private boolean isRepositoryOnline(final String repositoryName) {
    if (repositoryManager.exists(repositoryName)) {
      return repositoryManager.get(repositoryName).getConfiguration().isOnline();
    }
    return false;
  }

  @Override
  protected void onPassivate(final FirewallAuditCapabilityConfiguration config) throws Exception {
    String repositoryName = config.getRepositoryName();
    log.info("Deactivating auditing capability on repository: {}, Nexus Active: {}",
        repositoryName,
        nexusActiveCondition.isSatisfied());

    // we don't want to trigger audit task while replicating
    if (!EventHelper.isReplicating()) {
      // no need to attempt further action if nexus isn't running or is shutting down
      if (nexusActiveCondition.isSatisfied() && isRepositoryOnline(repositoryName)) {
        // Runs only when the instance is active and the repository is online. It stops the running
        // audit, clears the audit flag, re-verifies the connection, then resets
        // removeQuarantinedVersions for npm and pypi.
        firewallTaskManager.stopAudit(repositoryName);

        repositoryAttributeStorage.setAuditEnabled(repositoryName, false);
        iqErrorManager.verifyConnection(repositoryName);
        disablePccsConfigurations(repositoryName);
      }
    }
  }

  @Override
  protected void onUpdate(final FirewallAuditCapabilityConfiguration config) throws Exception {
    // An update to an inactive capability does nothing here, not even super.onUpdate.
    if (!context().isActive()) {
      return;
    }
    String repositoryName = config.getRepositoryName();
    // Relies on currentRepositoryName having been set by onActivate. For the same repository only
    // the quarantine flag changes, and turning quarantine off also resets
    // removeQuarantinedVersions.
    if (currentRepositoryName.equals(config.getRepositoryName())) {
      super.onUpdate(config);
      boolean quarantineEnabled = config.isQuarantineEnabled();
      log.info("{} quarantine on repository: {}", quarantineEnabled ? "Enable" : "Disable", repositoryName);
      repositoryAttributeStorage.setQuarantineEnabled(repositoryName, quarantineEnabled);
      iqErrorManager.verifyConnection(repositoryName);
      if (!quarantineEnabled) {
        disablePccsConfigurations(repositoryName);
      }
    }
    else {
      // Repository changed, for example from "npm-a" to "npm-b". The old repository is passivated
      // with a copy of the new settings renamed back to "npm-a". Then the new config is stored,
      // and onActivate sets currentRepositoryName to "npm-b".
      onPassivate(new FirewallAuditCapabilityConfiguration(config.asMap())
          .withRepositoryName(currentRepositoryName));
      super.onUpdate(config);
      onActivate(config);
    }
  }

  @Override
  protected void onRemove(final FirewallAuditCapabilityConfiguration config) throws Exception {
    String repositoryName = config.getRepositoryName();
    log.debug("Remove auditing capability on repository: {}", repositoryName);

    // Removal clears every stored attribute for the repository, not just the audit flag, and then
    // resets PCCS. Replicated events skip both steps.
    if (!EventHelper.isReplicating()) {
      repositoryAttributeStorage.clearAttributes(repositoryName);
      disablePccsConfigurations(repositoryName);
    }
  }

  public Condition activationCondition() {
    // The supplier reads the repository name each time the condition is evaluated, and it yields
    // null until the capability is configured.
    Condition repositoryOnline = repositoryConditions.repositoryIsOnline(
        () -> isConfigured() ? getConfig().getRepositoryName() : null);
    // Activation also needs an active capability of ClmCapabilityDescriptor.TYPE; both conditions
    // must hold.
    Condition iqServerActive = conditions().capabilities()
        .capabilityOfTypeActive(ClmCapabilityDescriptor.TYPE);
    return conditions().logical().and(repositoryOnline, iqServerActive);
  }

  /**
   * Valid only while the named repository exists, with the name read through the same kind of
   * supplier.
   */
  public Condition validityCondition() {
    return repositoryConditions.repositoryExists(
        () -> isConfigured() ? getConfig().getRepositoryName() : null);
  }

  @Override
  protected String renderDescription() {
    String repositoryName = getConfig().getRepositoryName();
    TemplateParameters model = new TemplateParameters();
    Repository repo = repositoryManager.get(repositoryName);
    // Both branches set the same model value; a missing repository only adds a debug log.
    if (repo != null) {
      model.set("repository", repositoryName);
    }
    else {
      log.debug("unable to render description properly: {} repository not found", repositoryName);
      model.set("repository", repositoryName);
    }
    return render("firewall.audit-description.vm", model);
  }

  @Override
  protected String renderStatus() throws Exception {
    // Returns null rather than a message while the capability is inactive.
    if (!context().isActive()) {
      return null;
    }
    try {
      String repositoryName = getConfig().getRepositoryName();
      TemplateParameters model;
      // Checks run in priority order: missing connector configuration, audit flag off, audit
      // running, then any stored IQ error message, else the default active text.
      if (clmConnector.getConfiguration() == null) {
        model = getMessageModel("Connection to IQ Server is not configured.");
      }
      else if (!repositoryAttributeStorage.isAuditEnabled(repositoryName)) {
        model = getMessageModel("Audit is currently disabled.");
      }
      else if (firewallTaskManager.isAuditRunning(repositoryName)) {
        model = getMessageModel("Audit is currently running against the repository.");
      }
      else {
        String error = iqErrorManager.getErrorMessage(repositoryName);
        model = getMessageModel(error != null ? error : "Audit is active for the repository.");
      }
      return render("firewall.audit-status.vm", model);
    }
    catch (Exception e) {
      // Any exception while building the status is rendered as a failure instead of propagating.
      return renderFailure(e);
    }
  }

  /**
   * Returns without change when the repository, its format or the format name is null. Only npm
   * and pypi repositories are changed.
   */
  private void disablePccsConfigurations(final String repositoryName) throws Exception {
    Repository repository = repositoryManager.get(repositoryName);

    if (repository == null) {
      return;
    }

    Format format = repository.getFormat();

    if (format == null) {
      return;
    }

    String formatName = format.getValue();

    if (formatName == null) {
      return;
    }

    List<String> formats = List.of(NPM_FORMAT_NAME, PYPI_FORMAT_NAME);

    // Writes false into the format's own attribute section and persists it through
    // repositoryManager.update. For example, an npm repository gets attributes("npm")
    // removeQuarantinedVersions set to false.
    if (formats.contains(formatName)) {
      Configuration configuration = repository.getConfiguration();

      configuration
          .attributes(formatName)
          .set(REMOVE_QUARANTINED_KEY, false);

      repositoryManager.update(configuration);

      log.info("Disabled PCCS for {} repository: {}", formatName, repositoryName);
    }
  }

  /**
   * Wraps one message under the key "message" for the status template.
   */
  private TemplateParameters getMessageModel(final String message) {
    return new TemplateParameters().set("message", message);
  }

  /**
   * Exposes the recorded repository name to tests in the same package.
   */
  @VisibleForTesting
  String getCurrentRepositoryName() {
    return currentRepositoryName;
  }
}
