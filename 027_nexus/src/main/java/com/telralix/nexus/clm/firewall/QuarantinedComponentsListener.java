/*
 * Handles quarantined-version audit requests. If the IQ connector is inactive or unconfigured, the
 * request fails at once with a configuration error. Otherwise, it validates the ClmService
 * configuration and sends the requested components' pathnames, together with the deployment id and
 * repository name, to FirewallComponentVersionsApi. Each returned entry is matched back to its
 * original component by requestIndex, and only quarantined paths are collected into the result.
 * Compatibility and forbidden errors reach the caller unchanged. Any other failure is logged and
 * replaced by a generic InternalException. The handler has no @AllowConcurrentEvents, so Guava's
 * EventBus serializes calls to it.
 */
package com.telralix.nexus.clm.firewall;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.ClmConnector;
import com.telralix.nexus.clm.firewall.api.FirewallComponentVersionsApi;
import com.telralix.nexus.clm.vulnerability.model.ViolationError;
import com.telralix.nexus.clm.vulnerability.service.ClmService;

import jakarta.inject.Provider;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.node.DeploymentAccess;
import org.sonatype.nexus.repository.firewall.event.QuarantinedComponentVersions;
import org.sonatype.nexus.repository.firewall.event.QuarantinedComponentVersionsRequest;
import org.sonatype.nexus.repository.vulnerability.AuditRepositoryComponent;
import org.sonatype.nexus.repository.vulnerability.exceptions.CompatibilityException;
import org.sonatype.nexus.repository.vulnerability.exceptions.ConfigurationException;
import org.sonatype.nexus.repository.vulnerability.exceptions.ForbiddenException;
import org.sonatype.nexus.repository.vulnerability.exceptions.InternalException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Component responsible for handling {@link QuarantinedComponentVersionsRequest} events and calling out to
 * the {@link FirewallComponentVersionsApi} to retrieve the audit of Quarantined component versions.
 *
 * Note we'll ignore the request if we have no IQ connected, and fail it with a {@link ConfigurationException}.
 * Otherwise, if the request fails for any reason, the result is completed exceptionally.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class QuarantinedComponentsListener
    extends ComponentSupport
    implements EventAware
{
  private final ClmConnector clmConnector;

  private final Provider<ClmService> clmServiceProvider;

  /**
   * Supplies the deployment id sent with every versions request.
   */
  private final DeploymentAccess deploymentAccess;

  private final FirewallComponentVersionsApi firewallComponentVersionsApi;

  @Autowired
  public QuarantinedComponentsListener(
      final ClmConnector clmConnector,
      final Provider<ClmService> clmServiceProvider,
      final DeploymentAccess deploymentAccess,
      final FirewallComponentVersionsApi firewallComponentVersionsApi)
  {
    // Every dependency is null-checked, so a missing one fails at construction.
    this.clmConnector = Preconditions.checkNotNull(clmConnector);
    this.clmServiceProvider = Preconditions.checkNotNull(clmServiceProvider);
    this.deploymentAccess = Preconditions.checkNotNull(deploymentAccess);
    this.firewallComponentVersionsApi = Preconditions.checkNotNull(firewallComponentVersionsApi);
  }

  @Subscribe
  public void on(final QuarantinedComponentVersionsRequest request) {
    // Checked before any remote work, so an unavailable IQ connection never reaches the API. The
    // method returns right after failing the result.
    if (!clmConnector.isActive() || !clmConnector.isConfigured()) {
      request.getQuarantinedResult()
          .completeExceptionally(new ConfigurationException(ViolationError.IQ_SERVER_CONFIGURATION_ERROR.getMessage()));
      return;
    }

    try {
      processRequest(request);
    }
    catch (CompatibilityException | ForbiddenException exception) {
      log.debug(exception.getMessage(), exception);
      request.getQuarantinedResult().completeExceptionally(exception);
    }
    catch (Exception exception) {
      // Every other exception, including InternalException and runtime errors, is logged with its
      // stack trace. The caller receives only a new InternalException with the fixed
      // internal-error message, not the cause.
      log.error("Failed retrieving quarantine audit from remote", exception);
      request.getQuarantinedResult()
          .completeExceptionally(new InternalException(ViolationError.INTERNAL_ERROR.getMessage()));
    }
  }

  private void processRequest(final QuarantinedComponentVersionsRequest request)
      throws CompatibilityException, InternalException
  {
    ClmService clmService = clmServiceProvider.get();
    // Runs before the remote call, so a validation failure stops the request before anything is
    // sent.
    clmService.validateConfiguration();

    // The path list keeps the order of the request's components, and the API's requestIndex values
    // refer to positions in this list.
    List<String> paths = request.getRepositoryComponents().stream()
        .map(AuditRepositoryComponent::getPathname)
        .collect(Collectors.toList());
    // The stopwatch times only the remote call. The count in the log line is the number of
    // requested components.
    Stopwatch sw = Stopwatch.createStarted();
    List<FirewallComponentVersionsApi.RepositoryPathVersions> componentsVersionsByPath =
        firewallComponentVersionsApi.getComponentVersions(
            deploymentAccess.getId(), request.getRepositoryName(), paths).pathVersions;

    log.debug("Retrieved {} quarantined paths for {} repository in {}",
        request.getRepositoryComponents().size(), request.getRepositoryName(), sw.stop());

    // Copied into an ArrayList so that requestIndex lookups use indexed access.
    List<AuditRepositoryComponent> repositoryComponents = new ArrayList<>(request.getRepositoryComponents());

    QuarantinedComponentVersions quarantinedComponentVersions = new QuarantinedComponentVersions();
    // For example, with components [A, B] and a response entry with requestIndex 1 holding p1
    // (quarantined) and p2 (not), only (B, p1) is added. An empty response still produces an empty
    // result object.
    for (FirewallComponentVersionsApi.RepositoryPathVersions pathVersions : componentsVersionsByPath) {
      AuditRepositoryComponent auditRepositoryComponent = repositoryComponents.get(pathVersions.requestIndex);
      pathVersions.repositoryComponentPaths.stream()
          .filter(FirewallComponentVersionsApi.RepositoryComponentPath::isQuarantine)
          .forEach(pathStatus -> quarantinedComponentVersions
              .addRepositoryVersion(auditRepositoryComponent, pathStatus.getPathname()));
    }

    // The result completes only after every entry is processed. Any exception before this point is
    // handled by the catch blocks in on.
    request.getQuarantinedResult().complete(quarantinedComponentVersions);
  }
}
