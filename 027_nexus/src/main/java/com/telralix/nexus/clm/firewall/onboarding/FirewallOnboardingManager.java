package com.telralix.nexus.clm.firewall.onboarding;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.clm.dto.model.repository.RepositoryDTO;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.firewall.onboarding.client.FirewallOnboardingClient;
import com.telralix.nexus.clm.firewall.onboarding.client.FirewallOnboardingClientHelper;
import com.telralix.nexus.clm.internal.capability.ClmCapabilityDescriptor;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.capability.CapabilityReferenceFilterBuilder;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.common.app.VersionComparator;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static java.net.HttpURLConnection.HTTP_NO_CONTENT;

/**
 * Component that acts on repository onboarding events and coordinates calling client methods accordingly.
 * Can be reused by other classes that need to call methods of the client.
 * @see FirewallOnboardingClient
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@ConditionalOnProperty(
    name = "nexus.firewall.onboarding.enabled",
    havingValue = "true",
    matchIfMissing = true
)
public class FirewallOnboardingManager
    extends ComponentSupport
{
  /**
   * The minimum version of IQ Server that supports repository onboarding
   */
  private static final String MINIMUM_ONBOARDING_PRODUCT_VERSION = "1.167.0";

  /**
   * Holds the Firewall version after the first lookup. Null means it has not been fetched yet. A
   * failed lookup stores an empty string, so it is not retried until expireCache() runs.
   */
  private final AtomicReference<String> firewallProductVersion = new AtomicReference<>();

  private final RepositoryManager repositoryManager;

  private final FirewallOnboardingClientHelper firewallOnboardingClientHelper;

  private final FirewallOnboardingClient firewallOnboardingClient;

  private final CapabilityRegistry capabilityRegistry;

  @Autowired
  public FirewallOnboardingManager(
      final RepositoryManager repositoryManager,
      final FirewallOnboardingClientHelper firewallOnboardingClientHelper,
      final FirewallOnboardingClient firewallOnboardingClient,
      final CapabilityRegistry capabilityRegistry)
  {
    this.firewallOnboardingClientHelper = Objects.requireNonNull(firewallOnboardingClientHelper);
    this.repositoryManager = Objects.requireNonNull(repositoryManager);
    this.firewallOnboardingClient = Objects.requireNonNull(firewallOnboardingClient);
    this.capabilityRegistry = Objects.requireNonNull(capabilityRegistry);
  }

  /**
   * Converts the most up to date state of the repositories of Nexus into {@link RepositoryDTO} object and then
   * calls the appropriate client method. The client method will send the repositories to Firewall.
   * This method may be used in any class that needs to send repositories to Firewall
   *
   * @see FirewallOnboardingClient
   */
  public void sendRepositories() {
    // The first readiness check after start or expireCache() may make a network call to fetch the
    // version.
    if (!isOnboardingReadyToWork()) {
      return;
    }
    // Only hosted and proxy repositories are sent; every other type is dropped here.
    List<Repository> repositories = getProxyAndHostedRepositories();
    List<RepositoryDTO> repositoryDTOS = firewallOnboardingClientHelper.toRepositoryDTO(repositories);
    sendRepositories(repositoryDTOS);
  }

  /**
   * Sends a repository that has been created, calls the appropriate client method.
   * The client method will send the repositories to Firewall.
   * @see FirewallOnboardingClient
   */
  public void repositoryCreated(final Repository repository) {
    // The type filter matches the full sync, so single-repository events never send a type that
    // sendRepositories() would leave out.
    if (!isOnboardingReadyToWork() || !isRelevantRepositoryType(repository.getType())) {
      return;
    }
    List<RepositoryDTO> repositoryDTOS =
        firewallOnboardingClientHelper.toRepositoryDTO(Collections.singleton(repository));
    sendRepositories(repositoryDTOS);
  }

  /**
   * Sends a repository that has been updated, calls the appropriate client method.
   * The client method will send the repositories to Firewall
   * @see FirewallOnboardingClient
   */
  public void repositoryUpdated(final Repository repository) {
    if (!isOnboardingReadyToWork() || !isRelevantRepositoryType(repository.getType())) {
      return;
    }
    List<RepositoryDTO> repositoryDTOS =
        firewallOnboardingClientHelper.toRepositoryDTO(Collections.singleton(repository));
    sendRepositories(repositoryDTOS);
  }

  /**
   * Implementation to send repositories. It will call the client to send repositories to Firewall.
   *
   * @see FirewallOnboardingClient
   */
  private void sendRepositories(List<RepositoryDTO> repositoryDTOS) {
    try {
      // An empty list makes no request at all.
      if (CollectionUtils.isEmpty(repositoryDTOS)) {
        log.debug("There are no repositories to send. Skipping 'send repositories' operation");
        return;
      }

      // Closing the response in try-with-resources releases the connection on every status.
      try (CloseableHttpResponse response = firewallOnboardingClient.sendRepositories(repositoryDTOS)) {
        if (HTTP_NO_CONTENT == response.getStatusLine().getStatusCode()) {
          // request has succeeded and has no response body
          log.info("Send repositories to Firewall succeeded.");
        }
        else if (HTTP_NOT_FOUND == response.getStatusLine().getStatusCode()) {
          // A 404 is taken to mean the Firewall endpoint is absent, not that the data was
          // rejected, so it logs a warning rather than an error.
          log.warn("Failed to send repositories to Firewall. Firewall might not support the endpoint yet.");
        }
        else {
          // Other non-204 statuses are logged only at debug level. That log includes the full DTO
          // list, which can be large.
          log.debug(
              "Failed to send repositories to Firewall. Cause {} {}",
              response.getStatusLine().getStatusCode(),
              repositoryDTOS
          );
        }
      }
    }
    catch (IOException e) {
      // Only an IOException is caught here. The stack trace is attached only when debug is
      // enabled, so the error line stays one line otherwise.
      log.error(
          "Send repositories got error {}",
          e.getMessage(),
          log.isDebugEnabled() ? e : null
      );
    }
  }

  /**
   * Gets the Nexus proxy and hosted repositories
   */
  private List<Repository> getProxyAndHostedRepositories() {
    // browse() returns an Iterable, so it is wrapped in a sequential stream.
    return StreamSupport.stream(repositoryManager.browse().spliterator(), false)
        .filter(repository -> isRelevantRepositoryType(repository.getType()))
        .collect(Collectors.toList());
  }

  private boolean isRelevantRepositoryType(final Type type) {
    // This compares the raw type value. Any value other than "hosted" or "proxy" is not relevant.
    String typeValue = type.getValue();
    if (!"hosted".equals(typeValue) && !"proxy".equals(typeValue)) {
      return false;
    }
    return true;
  }

  private boolean isClmCapabilityEnabled() {
    // Capabilities that are not exposed are included. If no CLM capability exists the result is
    // false, and only the first match is checked.
    return capabilityRegistry
        .get(CapabilityReferenceFilterBuilder.capabilities().withType(ClmCapabilityDescriptor.TYPE)
            .includeNotExposed())
        .stream()
        .findFirst()
        .map(capabilityReference -> capabilityReference.context().isEnabled())
        .orElse(false);
  }

  /**
   * Determines if the Firewall instance supports repository onboarding based on product version.
   */
  public boolean doesInstanceSupportOnboardingFeature() {
    // An empty version (unknown or failed lookup) counts as unsupported. Example: "1.166.0" gives
    // false, while "1.167.0" and "1.170.2" give true.
    String version = getProductVersion();
    if (StringUtils.isNotEmpty(version)
        && VersionComparator.INSTANCE.compare(version, MINIMUM_ONBOARDING_PRODUCT_VERSION) >= 0) {
      return true;
    }
    return false;
  }

  /**
   * Gets the product version of Firewall. Caches it to avoid multiple lookups.
   * @see FirewallOnboardingClient
   */
  @VisibleForTesting
  protected String getProductVersion() {
    String currentProductVersion = this.firewallProductVersion.get();
    if (currentProductVersion != null) {
      return currentProductVersion;
    }

    // Failure is stored as "", not null, so later calls skip the network until the cache is
    // expired.
    String productVersion = doGetProductVersion().orElse("");
    this.firewallProductVersion.set(productVersion);
    return productVersion;
  }

  /**
   * Retrieves the Firewall product version by calling the client.
   * @return the Firewall product version or an empty optional if IOException is thrown
   */
  private Optional<String> doGetProductVersion() {
    try {
      return this.firewallOnboardingClient.getProductVersion();
    }
    catch (IOException e) {
      // A network failure yields an empty Optional instead of propagating.
      log.debug("Unable to get firewall product version {}", e.getMessage(), log.isDebugEnabled() ? e : null);
    }
    return Optional.empty();
  }

  /**
   * Will return true if the CLM capability is enabled and the Firewall instance supports the feature
   */
  public boolean isOnboardingReadyToWork() {
    // The capability check runs first, so no version lookup reaches Firewall while CLM is
    // disabled.
    if (isClmCapabilityEnabled() && doesInstanceSupportOnboardingFeature()) {
      return true;
    }
    return false;
  }

  /**
   * Sends a repository that has been deleted.
   * @see FirewallOnboardingClient
   */
  public void repositoryDeleted(Repository repository) {
    if (!isOnboardingReadyToWork() || !isRelevantRepositoryType(repository.getType())) {
      return;
    }
    // The repository name serves as the identifier in the delete URL.
    sendDeletedRepository(repository.getName());
  }

  /**
   * Sends information about a deleted repository.
   *
   * @see FirewallOnboardingClient
   */
  private void sendDeletedRepository(String repositoryId) {
    try {
      // An empty name sends no request.
      if (repositoryId != null && repositoryId.isEmpty()) {
        return;
      }

      try (CloseableHttpResponse response = firewallOnboardingClient.sendDeletedRepository(repositoryId)) {
        if (HTTP_NO_CONTENT == response.getStatusLine().getStatusCode()) {
          // request has succeeded and has no response body
          log.info("Send deleted repository to Firewall succeeded.");
        }
        else if (HTTP_NOT_FOUND == response.getStatusLine().getStatusCode()) {
          log.warn("Failed to send repositories to Firewall. Firewall might not support the endpoint yet.");
        }
        else {
          log.debug(
              "Failed to send repositories to Firewall. Cause {} {}",
              response.getStatusLine().getStatusCode(),
              repositoryId
          );
        }
      }
    }
    catch (IOException e) {
      log.error(
          "Send deleted repositories got error {}",
          e.getMessage(),
          log.isDebugEnabled() ? e : null
      );
    }
  }

  /**
   * Resets the local cache for the onboarding
   */
  public void expireCache() {
    // The next readiness check fetches the version again.
    this.firewallProductVersion.set(null);
  }
}
