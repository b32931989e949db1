/*
 * Converts a stored repository into the REST API model returned for Swift repositories. adapt
 * branches on the repository type string: proxies get a full proxy model that ends with a Swift
 * attributes block, groups get a group model built from hosted-style storage plus group members,
 * and any other type goes to the parent adapter. The Swift block's requireAuthentication flag is
 * read from the repository's "swift" configuration attributes, falling back to the default
 * reported by the injected auth checker.
 */
package com.telralix.nexus.repository.swift.internal.rest;

import com.telralix.nexus.repository.swift.internal.services.SwiftAuthChecker;

import jakarta.inject.Inject;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.rest.api.SimpleApiRepositoryAdapter;
import org.sonatype.nexus.repository.rest.api.model.AbstractApiRepository;
import org.sonatype.nexus.repository.rest.api.model.SwiftAttributes;
import org.sonatype.nexus.repository.routing.RoutingRuleStore;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Swift specific API repository adapter.
 * Handles Swift specific attributes and converts repository configurations to API models.
 */
@Component
@Qualifier("swift")
public class SwiftApiRepositoryAdapter extends SimpleApiRepositoryAdapter {

  /**
   * Source of the system-wide requireAuthentication default, consulted whenever the stored
   * configuration lacks the flag.
   */
  private final SwiftAuthChecker authChecker;

  @Inject
  public SwiftApiRepositoryAdapter(
      final RoutingRuleStore routingRuleStore,
      final SwiftAuthChecker authChecker) {
    super(routingRuleStore);
    this.authChecker = authChecker;
  }

  @Override
  public AbstractApiRepository adapt(final Repository repository) {
    // The type is compared as a string, so only "proxy" and "group" are matched here; anything
    // else, such as a hosted repository, falls through to super.adapt.
    String repositoryType = repository.getType().toString();

    if ("proxy".equals(repositoryType)) {
      return new SwiftProxyApiRepository(
          repository.getName(),
          repository.getUrl(),
          repository.getConfiguration().isOnline(),
          getStorageAttributes(repository),
          getCleanupPolicyAttributes(repository),
          getProxyAttributes(repository),
          getNegativeCacheAttributes(repository),
          getHttpClientAttributes(repository),
          getRoutingRuleName(repository),
          getReplicationAttributes(repository),
          createSwiftAttributes(repository));
    }
    else if ("group".equals(repositoryType)) {
      // The group model carries no Swift attributes block, and its storage comes from
      // getHostedStorageAttributes rather than getStorageAttributes.
      return new SwiftGroupApiRepository(
          repository.getName(),
          repository.getUrl(),
          repository.getConfiguration().isOnline(),
          getHostedStorageAttributes(repository),
          getGroupAttributes(repository));
    }
    else {
      // Default to base implementation for other repository types
      return super.adapt(repository);
    }
  }

  /**
   * Creates Swift specific attributes for the repository
   */
  private SwiftAttributes createSwiftAttributes(final Repository repository) {
    NestedAttributesMap swiftAttributes = repository.getConfiguration().attributes("swift");
    Boolean requireAuthentication;
    // Two-level fallback: a missing "swift" map or a missing key inside it both yield the
    // checker's default; for example, a map without requireAuthentication and a default of true
    // gives true.
    if (swiftAttributes == null) {
      // Use system default when no attributes exist
      requireAuthentication = authChecker.getRequireAuthenticationDefault();
    }
    else {
      // Use existing value or fallback to system default
      requireAuthentication = swiftAttributes.get("requireAuthentication", Boolean.class, authChecker.getRequireAuthenticationDefault());
    }
    return new SwiftAttributes(requireAuthentication);
  }
}
