/*
 * Turns a configured repository into an audited one: activation, passivation, update and removal
 * callbacks keep repository attribute storage, a per-repository firewall transaction queue and the
 * repository's quarantine request strategy in step with the configuration. While active, the
 * instance is registered on the event bus, so cache-create and delete events for its repository
 * become EVALUATE_COMPONENT and REMOVE_COMPONENT transactions, and a firewall activation event
 * starts a stored audit. The volatile queue and registration flag are shared between these
 * lifecycle callbacks and the concurrently delivered events. Description and status rendering read
 * the same stored attributes, task state and a remote policy summary.
 */
package com.telralix.nexus.clm.internal.capability;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.clm.dto.model.policy.RepositoryPolicyEvaluationSummary;
import com.telralix.nexus.clm.ClmConnector;
import com.telralix.nexus.clm.internal.FirewallFeature;
import com.telralix.nexus.clm.internal.FirewallTaskManager;
import com.telralix.nexus.clm.internal.FirewallTransaction;
import com.telralix.nexus.clm.internal.FirewallTransactionQueue;
import com.telralix.nexus.clm.internal.FirewallTransactionQueueRegistry;
import com.telralix.nexus.clm.internal.FirewallTransactionType;
import com.telralix.nexus.clm.internal.IQErrorManager;
import com.telralix.nexus.clm.internal.QuarantineRequestStrategy;
import com.telralix.nexus.clm.internal.RepositoryAttributeStorage;
import com.telralix.nexus.clm.internal.RepositoryFirewallActivationEvent;
import com.telralix.nexus.clm.internal.RepositoryItemUtil;
import com.telralix.nexus.clm.internal.RestClientProvider;
import com.telralix.nexus.clm.internal.UnquarantinedComponentsUpdater;
import com.telralix.nexus.plugin.support.capability.CapabilitySupport;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.ApplicationStatusSource;
import org.sonatype.nexus.plugins.capabilities.Condition;
import org.sonatype.nexus.plugins.capabilities.Tag;
import org.sonatype.nexus.plugins.capabilities.Taggable;
import org.sonatype.nexus.plugins.capabilities.support.condition.RepositoryConditions;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.events.RepositoryEvent;
import org.sonatype.nexus.proxy.events.RepositoryItemEvent;
import org.sonatype.nexus.proxy.events.RepositoryItemEventCacheCreate;
import org.sonatype.nexus.proxy.events.RepositoryItemEventDelete;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.sisu.goodies.eventbus.EventBus;
import org.sonatype.sisu.goodies.template.TemplateParameters;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.plugins.capabilities.Tag.repositoryTag;
import static org.sonatype.nexus.plugins.capabilities.Tag.tags;

/**
 * Enables a repository for audit by Nexus IQ Server.
 */
@Named("firewall.audit")
public class FirewallAuditCapability
    extends CapabilitySupport<FirewallAuditCapabilityConfiguration>
    implements Taggable
{
  private final RepositoryRegistry repositoryRegistry;

  private final EventBus eventBus;

  private final FirewallTaskManager firewallTaskManager;

  private final RestClientProvider restClientProvider;

  private final RepositoryAttributeStorage repositoryAttributeStorage;

  private final ClmConnector clmConnector;

  private final ApplicationStatusSource applicationStatusSource;

  private final QuarantineRequestStrategy quarantineRequestStrategy;

  private final UnquarantinedComponentsUpdater unquarantinedComponentsUpdater;

  private final IQErrorManager errorManager;

  /**
   * Per-instance key for registering and unregistering the quarantine strategy, derived from this
   * object's identity hash, so unregistering removes the entry this instance added.
   */
  private final String requestStrategyIdentity;

  private final FirewallTransactionQueueRegistry transactionQueueRegistry;

  /**
   * Set on activation and cleared on passivation; while null, enqueueTransaction drops
   * transactions, so events that arrive after passivation are discarded.
   */
  private volatile FirewallTransactionQueue transactionQueue;

  /**
   * Set only by a matching firewall activation event and reset on passivation; renderStatus uses
   * it to choose between the registering message and the policy summary.
   */
  private volatile boolean registeredWithIqServer;

  private final FirewallFeature firewallFeature;

  /**
   * Repository id from the last activation, which onUpdate compares with the new configuration to
   * detect a repository swap.
   */
  private String currentRepositoryId;

  @Inject
  public FirewallAuditCapability(final RepositoryRegistry repositoryRegistry,
                                 final EventBus eventBus,
                                 final FirewallTaskManager firewallTaskManager,
                                 final RestClientProvider restClientProvider,
                                 final RepositoryAttributeStorage repositoryAttributeStorage,
                                 final ClmConnector clmConnector,
                                 final ApplicationStatusSource applicationStatusSource,
                                 final QuarantineRequestStrategy quarantineRequestStrategy,
                                 final UnquarantinedComponentsUpdater unquarantinedComponentsUpdater,
                                 final FirewallTransactionQueueRegistry transactionQueueRegistry,
                                 final FirewallFeature firewallFeature,
                                 final IQErrorManager errorManager)
  {
    this.repositoryRegistry = checkNotNull(repositoryRegistry);
    this.eventBus = checkNotNull(eventBus);
    this.firewallTaskManager = checkNotNull(firewallTaskManager);
    this.restClientProvider = checkNotNull(restClientProvider);
    this.repositoryAttributeStorage = checkNotNull(repositoryAttributeStorage);
    this.requestStrategyIdentity = String.valueOf(System.identityHashCode(this));
    this.clmConnector = checkNotNull(clmConnector);
    this.applicationStatusSource = checkNotNull(applicationStatusSource);
    this.quarantineRequestStrategy = checkNotNull(quarantineRequestStrategy);
    this.unquarantinedComponentsUpdater = checkNotNull(unquarantinedComponentsUpdater);
    this.errorManager = checkNotNull(errorManager);
    this.transactionQueueRegistry = checkNotNull(transactionQueueRegistry);
    this.firewallFeature = checkNotNull(firewallFeature);
  }

  @Override
  protected FirewallAuditCapabilityConfiguration createConfig(final Map<String, String> properties) {
    return new FirewallAuditCapabilityConfiguration(properties);
  }

  @Override
  protected void onCreate(final FirewallAuditCapabilityConfiguration config) throws Exception {
    super.onCreate(config);
    String repositoryId = config.getRepositoryId();
    log.debug("Create auditing capability on repository: {}", repositoryId);
    // Audit stays marked disabled from creation until onActivate switches it on.
    this.repositoryAttributeStorage.setAuditEnabled(repositoryId, false);
  }

  @Override
  protected void onActivate(final FirewallAuditCapabilityConfiguration config) throws Exception {
    String repositoryId = config.getRepositoryId();
    log.debug("Activate auditing capability on repository: {}", repositoryId);
    this.currentRepositoryId = repositoryId;
    // The queue is looked up before the bus registration below, so events delivered right after
    // registering already have a queue to go to.
    this.transactionQueue = this.transactionQueueRegistry.getQueue(repositoryId);
    this.eventBus.register(this);
    this.repositoryAttributeStorage.setAuditEnabled(repositoryId, true);
    FirewallTransaction firewallTransaction = FirewallTransaction
        .newRepositoryTransaction(FirewallTransactionType.ENABLE_REPOSITORY);
    // ENABLE_REPOSITORY is queued before setQuarantine adds its quarantine transaction, so the two
    // reach the queue in that order.
    enqueueTransaction(firewallTransaction);
    setQuarantine(config);
  }

  @Override
  protected void onPassivate(final FirewallAuditCapabilityConfiguration config) throws Exception {
    // unregister the eventBus, so no more events are added or processed going forward
    unregisterEventBus();
    String repositoryId = config.getRepositoryId();
    log.debug("Deactivating auditing capability on repository: {}, SystemStatus: {}",
        repositoryId, applicationStatusSource.getSystemStatus().getState());
    Repository repository = this.repositoryRegistry.getRepository(repositoryId);
    // The strategy is unregistered whatever the system state, so the repository stops using it
    // even during shutdown.
    unregisterQuarantineRequestStrategy(repository);
    if (this.applicationStatusSource.getSystemStatus().isNexusStarted()) {
      // do not attempt if nexus is shutting down, etc.
      this.repositoryAttributeStorage.setAuditEnabled(repositoryId, false);
      FirewallTransaction transaction = FirewallTransaction
          .newRepositoryTransaction(FirewallTransactionType.DISABLE_REPOSITORY);
      // This must happen before the queue field is cleared below; otherwise enqueueTransaction
      // would drop the DISABLE_REPOSITORY transaction.
      enqueueTransaction(transaction);
    }
    firewallTaskManager.shutdown(repositoryId);
    this.transactionQueue = null;
    this.registeredWithIqServer = false;
  }

  @Override
  protected void onUpdate(final FirewallAuditCapabilityConfiguration config) throws Exception {
    // Nothing happens while the capability is inactive, because the queue and strategy are only
    // set up by onActivate.
    if (!context().isActive()) {
      return;
    }
    if (this.currentRepositoryId.equals(config.getRepositoryId())) {
      super.onUpdate(config);
      setQuarantine(config);
    }
    else {
      // swap out repository
      this.onPassivate(
          new FirewallAuditCapabilityConfiguration(config.asMap()).withRepositoryId(this.currentRepositoryId));
      super.onUpdate(config);
      this.onActivate(config);
    }
  }

  /**
   * Swallowing the exception lets onPassivate and onRemove each call this, in either order,
   * without failing on a second unregister.
   */
  private void unregisterEventBus() {
    try {
      this.eventBus.unregister(this);
    }
    catch (IllegalArgumentException e) {
      // Thrown when not previously registered.  Don't care.
    }
  }

  /**
   * Enqueue a firewall transaction, if our transaction queue is registered.
   */
  private void enqueueTransaction(final FirewallTransaction transaction) {
    // Reading the volatile field once into a local keeps the null check and the add on the same
    // queue, even if onPassivate clears the field in between.
    FirewallTransactionQueue queue = transactionQueue;
    if (queue != null) {
      queue.add(transaction);
    }
  }

  /**
   * Applies the quarantine flag in three steps: register or unregister the request strategy on the
   * repository, store the flag, then queue ENABLE_QUARANTINE or DISABLE_QUARANTINE. It throws
   * NoSuchRepositoryException before any of these if the repository is unknown.
   */
  private void setQuarantine(final FirewallAuditCapabilityConfiguration config) throws NoSuchRepositoryException {
    String repositoryId = config.getRepositoryId();
    boolean quarantineEnabled = config.isQuarantineEnabled();
    log.info("Quarantine {} on repository: {}", quarantineEnabled ? "enabled" : "disabled", repositoryId);
    Repository repository = repositoryRegistry.getRepository(repositoryId);
    if (quarantineEnabled) {
      registerQuarantineRequestStrategy(repository);
    }
    else {
      unregisterQuarantineRequestStrategy(repository);
    }

    repositoryAttributeStorage.setQuarantineEnabled(repositoryId, quarantineEnabled);
    FirewallTransaction quarantineTransaction = FirewallTransaction.newRepositoryTransaction(
        quarantineEnabled ? FirewallTransactionType.ENABLE_QUARANTINE
            : FirewallTransactionType.DISABLE_QUARANTINE);
    enqueueTransaction(quarantineTransaction);
  }

  private void registerQuarantineRequestStrategy(final Repository repository) {
    repository.registerRequestStrategy(requestStrategyIdentity, quarantineRequestStrategy);
    log.info("Registered quarantine strategy on repository '{}'", repository.getId());
  }

  private void unregisterQuarantineRequestStrategy(final Repository repository) {
    repository.unregisterRequestStrategy(requestStrategyIdentity);
    log.info("Unregistered quarantine strategy on repository '{}'", repository.getId());
  }

  @VisibleForTesting
  String getRequestStrategyIdentity() {
    return requestStrategyIdentity;
  }

  @Override
  protected void onRemove(final FirewallAuditCapabilityConfiguration config) throws Exception {
    unregisterEventBus();
    String repositoryId = config.getRepositoryId();
    // The event bus is unregistered first, so no event handler can write attributes after they
    // have been cleared.
    this.repositoryAttributeStorage.clearAttributes(repositoryId);
  }

  private boolean isEventForThisRepository(final RepositoryEvent event) {
    // Compares against the configured repository id rather than currentRepositoryId, so after a
    // swap events are matched to the new repository.
    return event.getRepository().getId()
        .equals(getConfig().getRepositoryId());
  }

  @Subscribe
  @AllowConcurrentEvents
  public void onFirewallActivation(final RepositoryFirewallActivationEvent event) {
    if (!isEventForThisRepository(event)) {
      // not for this capability
      return;
    }
    this.registeredWithIqServer = true;

    String repositoryId = event.getRepository().getId();
    // An audit is started only if a timestamp was stored earlier; a null timestamp leaves audit
    // idle and only marks the instance as registered.
    String timestamp = this.repositoryAttributeStorage.getAuditTimestamp(repositoryId);
    if (timestamp != null) {
      this.firewallTaskManager.startAudit(repositoryId, timestamp);
    }
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final RepositoryItemEventCacheCreate event) {
    if (!isEventForThisRepository(event)) {
      // not for this capability
      return;
    }

    evaluate(event);
  }

  private void evaluate(final RepositoryItemEvent event) {
    StorageItem storageItem = event.getItem();

    // Items that RepositoryItemUtil does not consider auditable are neither queued nor
    // timestamped.
    if (RepositoryItemUtil.isItemAuditable(storageItem)) {
      log.debug("Adding component {}:{}", storageItem.getRepositoryId(), storageItem.getPath());

      FirewallTransaction transaction = FirewallTransaction
          .newComponentTransaction(storageItem.getPath(), FirewallTransactionType.EVALUATE_COMPONENT);
      enqueueTransaction(transaction);

      // The timestamp is written after the transaction is queued, so a failure while storing
      // attributes does not prevent evaluation.
      setAuditTimestamp(event.getRepository(), storageItem);
    }
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final RepositoryItemEventDelete event) {
    if (!isEventForThisRepository(event)) {
      // not for this capability
      return;
    }

    StorageItem storageItem = event.getItem();
    // Deletions queue REMOVE_COMPONENT but write no timestamp, because the item is going away.
    if (RepositoryItemUtil.isItemAuditable(storageItem)) {
      log.debug("Removing component {}:{}", storageItem.getRepositoryId(), storageItem.getPath());
      FirewallTransaction transaction = FirewallTransaction
          .newComponentTransaction(storageItem.getPath(), FirewallTransactionType.REMOVE_COMPONENT);
      enqueueTransaction(transaction);
    }
  }

  /**
   * Store the latest audit timestamp on the item's attributes.
   */
  private void setAuditTimestamp(final Repository repository, final StorageItem storageItem) {
    // The value is the current epoch time in milliseconds as a decimal string, under the fixed key
    // "auditTask.auditTimestamp".
    storageItem.getRepositoryItemAttributes()
        .put("auditTask.auditTimestamp", Long.toString(System.currentTimeMillis()));
    try {
      repository.getAttributesHandler().storeAttributes(storageItem);
    }
    catch (IOException e) {
      // A storage failure is only logged at debug level; the item keeps its in-memory attribute,
      // but it may not be persisted.
      log.debug(e.toString(), e);
    }
  }

  public Condition activationCondition() {
    // Both the firewall license and an in-service repository are required; the supplier yields
    // null until the capability is configured.
    return this.conditions().logical().and(
        this.licensingConditions().licenseIsValid(firewallFeature),
        this.conditions().repository().repositoryIsInService(() -> isConfigured() ? getConfig().getRepositoryId() : null)
    );
  }

  public Condition validityCondition() {
    // Validity only requires the repository to exist, whether or not it is in service or licensed.
    return this.conditions().repository().repositoryExists(() -> isConfigured() ? getConfig().getRepositoryId() : null);
  }

  protected String renderDescription() {
    String repositoryId = getConfig().getRepositoryId();
    TemplateParameters model = new TemplateParameters();
    try {
      // Shows the repository's display name, falling back below to the raw id when the repository
      // cannot be found.
      model.set("repository", repositoryRegistry.getRepository(repositoryId).getName());
    }
    catch (NoSuchRepositoryException e) {
      log.debug("unable to render description properly: {}", e.getMessage());
      model.set("repository", repositoryId);
    }
    // The version-mismatch flag is added only once a quarantine enable time has been recorded for
    // the repository.
    if ( repositoryAttributeStorage.getQuarantineEnabledTime( repositoryId ) != null ) {
      model.set( "iqServerMismatch", this.unquarantinedComponentsUpdater.isIQServerVersionMismatchDetected() );    
    }
    
    return render("firewall.audit-description.vm", model);
  }

  protected String renderStatus() {
    try {
      String repositoryId = getConfig().getRepositoryId();
      boolean enabled = repositoryAttributeStorage.getAuditEnabled(repositoryId);

      TemplateParameters model;
      // The checks run in order of precedence: disabled, then audit running, then not yet
      // registered, and only then the remote summary; for example, a disabled repository shows the
      // disabled message even while its audit task is still running.
      if (!enabled) {
        model = getMessageModel("Audit is currently disabled.");
      }
      else if (firewallTaskManager.isAuditRunning(repositoryId)) {
        model = getMessageModel("Audit is currently running against the repository.");
      }
      else if (!this.registeredWithIqServer) {
        final String error = this.errorManager.getErrorMessage(repositoryId);
        // A recorded registration error replaces the generic registering message.
        model = getMessageModel(error != null ? error : "Registering with IQ Server...");
      }
      else { // registered and not running
        model = getModel();
      }

      return render("firewall.audit-status.vm", model);
    }
    catch (Exception e) {
      // Any exception, including one raised while rendering, is shown through renderFailure
      // instead of escaping to the caller.
      return renderFailure(e);
    }
  }

  private TemplateParameters getMessageModel(final String message) {
    return new TemplateParameters()
        .set("message", message);
  }

  /**
   * Builds the summary model from a REST call for each status render, giving the critical, severe,
   * moderate and quarantined counts plus a report URL resolved against the connector's configured
   * base URL.
   */
  private TemplateParameters getModel() {
    String repositoryId = getConfig().getRepositoryId();
    try {
      RepositoryPolicyEvaluationSummary policyEvaluationSummary =
          restClientProvider.getRepositoryClient(repositoryId).getPolicyEvaluationSummary();

      TemplateParameters model =  new TemplateParameters()
          .set("criticalCount", policyEvaluationSummary.getCriticalComponentCount())
          .set("severeCount", policyEvaluationSummary.getSevereComponentCount())
          .set("moderateCount", policyEvaluationSummary.getModerateComponentCount())
          .set(
              "reportUrl",
              policyEvaluationSummary.resolveReportUrl(clmConnector.getConfiguration().getUrl().toString()))
          .set("quarantineCount", policyEvaluationSummary.getQuarantinedComponentCount());
      
      if ( repositoryAttributeStorage.getQuarantineEnabledTime( repositoryId ) != null ) {
        model.set("iqServerMismatch", this.unquarantinedComponentsUpdater.isIQServerVersionMismatchDetected() );    
      }
      return model;
    }
    catch (IOException e) {
      log.error("An error occurred during audit of repository {}", repositoryId, e);
      // An IOException turns into a message model, so the status template shows the error text
      // instead of counts.
      return getMessageModel("An error occurred performing the audit: " + e.getMessage());
    }
  }

  public Set<Tag> getTags() {
    // Tags the capability with its configured repository so it can be found by repository.
    return tags(repositoryTag(getConfig().getRepositoryId()));
  }

  @VisibleForTesting
  String getCurrentRepositoryId() {
    return currentRepositoryId;
  }
}
