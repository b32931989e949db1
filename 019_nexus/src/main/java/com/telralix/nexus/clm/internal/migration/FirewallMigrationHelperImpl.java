/*
 * Provides the firewall-migration helper operations by delegating to injected services. It reports
 * whether the CLM connection is configured and enabled, and asks the IQ Server whether migration
 * is supported, turning any failure into a readable reason. It also packs a repository's audit and
 * quarantine settings, and a single item's audit timestamp and quarantine status, into plain maps
 * keyed by the constants below. Repository settings come from RepositoryAttributeStorage by
 * repository id, and item data comes from the item's own attributes. The class holds no mutable
 * state of its own.
 */
package com.telralix.nexus.clm.internal.migration;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.nexus.clm.ClmConnector;
import com.telralix.nexus.clm.internal.FirewallTransactionQueue;
import com.telralix.nexus.clm.internal.QuarantineStatusUtil;
import com.telralix.nexus.clm.internal.RepositoryAttributeStorage;
import com.telralix.nexus.clm.internal.RestClientProvider;
import com.telralix.nexus.clm.migration.FirewallMigrationHelper;
import com.telralix.nexus.plugins.healthcheck.service.NexusIDService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.http.client.HttpResponseException;
import org.sonatype.nexus.proxy.attributes.Attributes;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.sisu.goodies.common.ComponentSupport;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.apache.http.HttpStatus.SC_BAD_REQUEST;
import static org.apache.http.HttpStatus.SC_NOT_FOUND;

/**
 * {@link FirewallMigrationHelper} implementation.
 */
@Named
@Singleton
public class FirewallMigrationHelperImpl
    extends ComponentSupport
    implements FirewallMigrationHelper
{
  /**
   * Keys of the maps returned by extractRepositoryAttributes and extractItemAttributes. The
   * instance and repository id keys and the enabled and timestamp keys appear only in repository
   * maps, and the quarantine status key only in item maps; the audit timestamp key is shared by
   * both.
   */
  @VisibleForTesting
  static final String NX2_INSTANCE_ID = "nx2InstanceId";

  @VisibleForTesting
  static final String NX2_REPOSITORY_ID = "nx2RepositoryId";

  @VisibleForTesting
  static final String AUDIT_ENABLED = "audit.enabled";

  @VisibleForTesting
  static final String AUDIT_TIMESTAMP = "audit.timestamp";

  @VisibleForTesting
  static final String QUARANTINE_ENABLED_TIMESTAMP = "quarantine.enabled.timestamp";

  @VisibleForTesting
  static final String QUARANTINE_LASTUPDATE_TIMESTAMP = "quarantine.lastupdate.timestamp";

  @VisibleForTesting
  static final String QUARANTINE_STATUS = "quarantine.status";

  private final NexusIDService nexusIDService;

  private final RestClientProvider restClientProvider;

  private final RepositoryAttributeStorage attributeStorage;

  private final ClmConnector clmConnector;

  private final QuarantineStatusUtil quarantineStatusUtil;

  /**
   * Every collaborator is required, and checkNotNull makes construction fail with a
   * NullPointerException if any is missing.
   */
  @Inject
  public FirewallMigrationHelperImpl(final NexusIDService nexusIDService,
                                     final RestClientProvider restClientProvider,
                                     final RepositoryAttributeStorage attributeStorage,
                                     final ClmConnector clmConnector,
                                     final QuarantineStatusUtil quarantineStatusUtil)
  {
    this.nexusIDService = checkNotNull(nexusIDService);
    this.restClientProvider = checkNotNull(restClientProvider);
    this.attributeStorage = checkNotNull(attributeStorage);
    this.clmConnector = checkNotNull(clmConnector);
    this.quarantineStatusUtil = checkNotNull(quarantineStatusUtil);
  }

  @Override
  public boolean isClmConfigured() {
    return clmConnector.isConfigured();
  }

  @Override
  public boolean isClmEnabled() {
    return clmConnector.isEnabled();
  }

  @Nullable
  @Override
  public String getUnsupportedReason() {
    // Support is signalled by the absence of an exception: when the "v1" check returns normally
    // the result is null, and each failure becomes a message instead of propagating.
    try {
      restClientProvider.getFirewallMigrationClient().verifyMigrationSupport("v1");
      return null;
    }
    catch (HttpResponseException e) {
      if (e.getStatusCode() == SC_NOT_FOUND) {
        return "IQ Server version mismatch. IQ Server version 1.33, or newer, is required.";
      }
      else if (e.getStatusCode() == SC_BAD_REQUEST) {
        return "IQ Server version mismatch. " + e.getMessage();
      }
      else {
        return "IQ Server communication failure (code " + e.getStatusCode() + "). " + e.getMessage();
      }
    }
    catch (IOException e) {
      log.error("Unable to check if Firewall migration is supported by connected IQ server", e);
      return "IQ Server connection failure. " + e.getMessage();
    }
  }

  @Override
  public boolean isAuditEnabled(Repository repository) {
    return attributeStorage.getAuditEnabled(repository.getId());
  }

  @Override
  public boolean isQuarantineEnabled(Repository repository) {
    // Quarantine counts as enabled exactly when a quarantine-enabled time has been stored for the
    // repository id; the flag itself is never read.
    return attributeStorage.getQuarantineEnabledTime(repository.getId()) != null;
  }

  @Override
  public Map<String, Object> extractRepositoryAttributes(Repository repository) {
    Map<String, Object> attributes = new HashMap<>();
    // When audit is off the map stays empty. The audit-enabled value re-reads the flag tested
    // here, so it is true whenever written, and the quarantine timestamps are added only when both
    // audit and quarantine are enabled.
    if (isAuditEnabled(repository)) {
      attributes.put(NX2_INSTANCE_ID, nexusIDService.getNexusID());
      attributes.put(NX2_REPOSITORY_ID, repository.getId());
      attributes.put(AUDIT_ENABLED, attributeStorage.getAuditEnabled(repository.getId()));
      attributes.put(AUDIT_TIMESTAMP, attributeStorage.getAuditTimestamp(repository.getId()));
      if (isQuarantineEnabled(repository)) {
        attributes.put(QUARANTINE_ENABLED_TIMESTAMP, attributeStorage.getQuarantineEnabledTime(repository.getId()));
        attributes.put(QUARANTINE_LASTUPDATE_TIMESTAMP,
            attributeStorage.getQuarantineLastUpdateTimestamp(repository.getId()));
      }
    }
    return attributes;
  }

  @Override
  public Map<String, Object> extractItemAttributes(final StorageItem item, final FirewallTransactionQueue transactionQueue) {
    HashMap<String, Object> attributes = new HashMap<>();
    Attributes itemAttributes = item.getRepositoryItemAttributes();
    // The item's audit timestamp is copied only if it exists and the item's path is not still
    // waiting in the transaction queue for evaluation, so a pending item migrates without one.
    if (itemAttributes.containsKey("auditTask.auditTimestamp")
        && !transactionQueue.awaitsEvaluation(item.getPath())) {
      attributes.put(AUDIT_TIMESTAMP, itemAttributes.get("auditTask.auditTimestamp"));
    }
    // Quarantine status is always present and is stored as the enum constant's name string rather
    // than the enum value.
    attributes.put(QUARANTINE_STATUS, quarantineStatusUtil.getQuarantineStatus(item).name());
    return attributes;
  }
}
