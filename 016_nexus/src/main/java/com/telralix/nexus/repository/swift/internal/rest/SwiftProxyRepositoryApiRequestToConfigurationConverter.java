/*
 * Turns a Swift proxy API request into a repository configuration: the parent converter builds the
 * common parts, then this class writes the "swift" requireAuthentication attribute. When the
 * request supplies the flag, a global override from the auth checker forces true; otherwise the
 * request's value is stored. When the request omits the Swift block or the flag, the checker's
 * default is written instead.
 */
package com.telralix.nexus.repository.swift.internal.rest;

import com.telralix.nexus.repository.swift.internal.services.SwiftAuthChecker;

import jakarta.inject.Inject;

import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.rest.api.ProxyRepositoryApiRequestToConfigurationConverter;
import org.sonatype.nexus.repository.routing.RoutingRuleStore;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SwiftProxyRepositoryApiRequestToConfigurationConverter
    extends ProxyRepositoryApiRequestToConfigurationConverter<SwiftProxyRepositoryApiRequest> {

  private final SwiftAuthChecker swiftAuthChecker;

  @Inject
  public SwiftProxyRepositoryApiRequestToConfigurationConverter(
      final RoutingRuleStore routingRuleStore,
      final SwiftAuthChecker swiftAuthChecker) {
    super(routingRuleStore);
    this.swiftAuthChecker = swiftAuthChecker;
  }

  @Override
  public Configuration convert(final SwiftProxyRepositoryApiRequest request) {
    // The parent conversion runs first, so the Swift attribute is added to its result rather than
    // being replaced by it.
    final Configuration configuration = super.convert(request);

    // Process Swift-specific attributes
    if (request.getSwift() != null && request.getSwift().getRequireAuthentication() != null) {
      Boolean requireAuthentication = request.getSwift().getRequireAuthentication();

      // If global 'require authentication' override is enabled, force it to true
      if (swiftAuthChecker.isRequireAuthenticationOverride()) {
        // The override beats the request: a request sending false still stores true.
        configuration.attributes("swift").set("requireAuthentication", true);
      } else {
        configuration.attributes("swift").set("requireAuthentication", requireAuthentication);
      }

      return configuration;
    }
    // Reached when the Swift block or its flag is null; this path writes the checker's default
    // without consulting the override.
    return getDefaultAttributes(configuration);
  }

  /**
   * Apply default values for Swift-specific attributes
   */
  private Configuration getDefaultAttributes(final Configuration configuration) {
    // Default requireAuthentication to the system setting
    configuration.attributes("swift").set("requireAuthentication",
        swiftAuthChecker.getRequireAuthenticationDefault());
    return configuration;
  }
}
