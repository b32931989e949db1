/*
 * Assembles a FirewallQuarantineBlockEvent for one asset from three sources: the repository and
 * asset passed in, the current security subject for user and realm, and the client info bound to
 * the current thread. buildAndPost then sends the event on the event manager. build does the
 * gathering and is protected, so it can be called or overridden without posting. Because user and
 * client details are read from the calling thread, the result depends on which thread makes the
 * call.
 */
package com.telralix.nexus.clm.internal.datastore;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Collections;
import java.util.Optional;

import javax.annotation.Nullable;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.security.ClientInfo;
import org.sonatype.nexus.security.ClientInfoProvider;
import org.sonatype.nexus.security.SecurityHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * Prototype scope: the container creates a new instance for each injection or lookup; the instance
 * keeps only its three collaborators, so no per-event state carries over.
 */
@Component
@Scope(value = SCOPE_PROTOTYPE)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class FirewallQuarantineBlockEventBuilder
    extends ComponentSupport
{
  private final EventManager eventManager;

  private final ClientInfoProvider clientInfoProvider;

  private final SecurityHelper securityHelper;

  @Autowired
  public FirewallQuarantineBlockEventBuilder(
      final EventManager eventManager,
      final ClientInfoProvider clientInfoProvider,
      final SecurityHelper securityHelper)
  {
    this.eventManager = checkNotNull(eventManager);
    this.clientInfoProvider = checkNotNull(clientInfoProvider);
    this.securityHelper = checkNotNull(securityHelper);
  }

  protected FirewallQuarantineBlockEvent build(
      final FirewallQuarantineBlockEvent.BlockStatus blockStatus,
      final Asset asset,
      final Repository repository,
      @Nullable final String reportUrl,
      @Nullable final PolicyViolationSummary policyViolationSummary) {
    checkNotNull(blockStatus);
    checkNotNull(asset);
    checkNotNull(repository);
    FirewallQuarantineBlockEvent.Builder builder = FirewallQuarantineBlockEvent.builder()
        .blockStatus(blockStatus)
        .repositoryName(repository.getName())
        .repositoryFormat(repository.getFormat().getValue())
        .assetPath(asset.path())
        .reportUrl(reportUrl)
        .policyViolationSummary(policyViolationSummary);

    // Fallback values: they stay when there is no principal, and also when any step below throws,
    // since the exception is only logged at debug level. A failure after the principal is read
    // keeps the real username but leaves realm as unknown.
    String username = "anonymous";
    String realm = "unknown";
    try {
      Object principal = securityHelper.subject().getPrincipal();
      if (principal != null) {
        username = principal.toString();

        if (securityHelper.subject().getPrincipals() != null) {
          // Only the first realm name the principal collection yields is used; with no realm names
          // the realm stays unknown.
          Optional<String> realmNames =
              securityHelper.subject().getPrincipals().getRealmNames().stream().findFirst();
          if (realmNames.isPresent()) {
            realm = realmNames.get();
          }
        }
      }
    }
    catch (Exception e) {
      log.debug("Unable to retrieve user principal", e);
    }
    builder.username(username);
    builder.realm(realm);

    // When no client info is bound to the thread, IP address and user agent remain null in the
    // event.
    ClientInfo clientInfo = clientInfoProvider.getCurrentThreadClientInfo();
    if (clientInfo != null) {
      builder.userIpAddress(clientInfo.getRemoteIP());
      builder.userAgent(clientInfo.getUserAgent());
    }

    // use the blob's checksums, or none if the asset has no blob
    builder.assetChecksums(asset.blob().map(AssetBlob::checksums).orElse(Collections.emptyMap()));

    return builder.build();
  }

  public void buildAndPost(
      final FirewallQuarantineBlockEvent.BlockStatus blockStatus,
      final Asset asset,
      final Repository repository,
      @Nullable final String reportUrl,
      @Nullable final PolicyViolationSummary policyViolationSummary) {
    FirewallQuarantineBlockEvent
        event = build(blockStatus, asset, repository, reportUrl, policyViolationSummary);
    eventManager.post(event);
  }
}
