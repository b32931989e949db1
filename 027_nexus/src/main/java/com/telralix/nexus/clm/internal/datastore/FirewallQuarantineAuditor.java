package com.telralix.nexus.clm.internal.datastore;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sonatype.nexus.audit.AuditData;
import org.sonatype.nexus.audit.AuditorSupport;
import org.sonatype.nexus.common.event.EventAware;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Listens for {@link FirewallQuarantineBlockEvent} to log quarantine and block events to Nexus's audit log.
 *
 * <p>This auditor writes structured audit records, capturing:
 * <ul>
 *   <li>Quarantine events when new components are detected with policy violations</li>
 *   <li>Block events when previously quarantined components are re-requested</li>
 * </ul>
 *
 * <p>Audit records use domain "firewall.quarantine" and include
 * context about assets, violations, users, and repositories.</p>
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class FirewallQuarantineAuditor
    extends AuditorSupport
    implements EventAware
{
  public static final String DOMAIN = "firewall.quarantine";

  public static final String QUARANTINE_TYPE = "quarantined-new-violation";

  public static final String BLOCKED_TYPE = "blocked-download-already-quarantined";

  /**
   * Concurrent delivery is permitted. The handler keeps all state in local variables.
   */
  @Subscribe
  @AllowConcurrentEvents
  public void on(final FirewallQuarantineBlockEvent event) {
    // Early return if not recording - avoid all processing overhead
    if (!isRecording()) {
      return;
    }

    // Any failure while building or recording is logged and not rethrown to the event bus.
    try {
      AuditData auditData = new AuditData();
      auditData.setDomain(DOMAIN);

      // Determine event type based on block status
      boolean isQuarantine = FirewallQuarantineBlockEvent.BlockStatus.QUARANTINED.equals(event.getBlockStatus());
      auditData.setType(isQuarantine ? QUARANTINE_TYPE : BLOCKED_TYPE);

      // Build audit context
      String context = String.format("%s:%s", event.getRepositoryName(), event.getAssetPath());
      auditData.setContext(context);
      auditData.setTimestamp(new Date());

      // Build structured audit attributes
      Map<String, Object> attributes = new HashMap<>();

      // Event identifier
      String eventName = isQuarantine ? "FIREWALL_QUARANTINE_DOWNLOAD_QUARANTINED" : "FIREWALL_QUARANTINE_DOWNLOAD_BLOCKED";
      attributes.put("event", eventName);

      // User information
      Map<String, Object> user = buildUserContext(event);
      attributes.put("user", user);

      // Repository information
      Map<String, Object> repository = buildRepositoryInfo(event);
      attributes.put("repository", repository);

      // Asset information
      Map<String, Object> asset = buildAssetInfo(event);
      attributes.put("asset", asset);

      // Quarantine/violation information
      Map<String, Object> quarantine = buildQuarantineInfo(event);
      attributes.put("quarantine", quarantine);

      auditData.setAttributes(attributes);

      // Write to audit log
      record(auditData);
    }
    catch (Exception e) {
      // Log but don't rethrow
      log.warn("Failed to record quarantine audit event for {}:{}",
          new Object[]{event.getRepositoryName(), event.getAssetPath(), e});
    }
  }

  /**
   * Build user context map for audit attributes.
   */
  private Map<String, Object> buildUserContext(final FirewallQuarantineBlockEvent event) {
    Map<String, Object> user = new HashMap<>();
    // Username and realm are always written, even when null. IP address and user agent are omitted
    // when null.
    user.put("username", event.getUsername());
    user.put("realm", event.getRealm());

    if (event.getUserIpAddress() != null) {
      user.put("ip_address", event.getUserIpAddress());
    }

    if (event.getUserAgent() != null) {
      user.put("user_agent", event.getUserAgent());
    }

    return user;
  }

  /**
   * Build repository info map for audit attributes.
   */
  private Map<String, Object> buildRepositoryInfo(final FirewallQuarantineBlockEvent event) {
    Map<String, Object> repo = new HashMap<>();
    repo.put("name", event.getRepositoryName());
    repo.put("format", event.getRepositoryFormat());
    return repo;
  }

  /**
   * Build asset info map for audit attributes.
   */
  private Map<String, Object> buildAssetInfo(final FirewallQuarantineBlockEvent event) {
    Map<String, Object> asset = new HashMap<>();
    asset.put("path", event.getAssetPath());

    // getAssetChecksums must not return null. An empty map leaves the "checksums" key out.
    Map<String, String> checksums = event.getAssetChecksums();
    if (!checksums.isEmpty()) {
      asset.put("checksums", checksums);
    }

    return asset;
  }

  /**
   * Build quarantine/violation info map for audit attributes.
   */
  private Map<String, Object> buildQuarantineInfo(final FirewallQuarantineBlockEvent event) {
    Map<String, Object> quarantine = new HashMap<>();
    // The event's block status must be non-null here.
    quarantine.put("status", event.getBlockStatus().name());

    if (event.getReportUrl() != null) {
      quarantine.put("report_url", event.getReportUrl());
    }

    // The "policy_violations" key is present only when a summary was attached to the event.
    PolicyViolationSummary policyViolationSummary = event.getPolicyViolationSummary();
    if (policyViolationSummary != null) {
      quarantine.put("policy_violations", buildPolicyViolationsInfo(policyViolationSummary));
    }

    return quarantine;
  }

  /**
   * Build policy violations info map for audit attributes.
   */
  private Map<String, Object> buildPolicyViolationsInfo(final PolicyViolationSummary summary) {
    Map<String, Object> violations = new HashMap<>();
    violations.put("max_threat_level", summary.getMaxThreatLevel());
    violations.put("total_count", summary.getTotalViolationCount());

    // Build list of violated policies
    List<Map<String, Object>> violatedPoliciesList = new ArrayList<>();
    // getViolatedPolicies must be non-null. An empty collection still writes an empty
    // "violated_policies" list.
    for (PolicyViolationSummary.ViolatedPolicy policy : summary.getViolatedPolicies()) {
      Map<String, Object> policyInfo = new HashMap<>();
      policyInfo.put("policy_name", policy.getPolicyName());
      policyInfo.put("threat_level", policy.getThreatLevel());
      violatedPoliciesList.add(policyInfo);
    }
    violations.put("violated_policies", violatedPoliciesList);

    return violations;
  }
}
