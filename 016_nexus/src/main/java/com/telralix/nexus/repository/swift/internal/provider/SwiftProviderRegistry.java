/*
 * Keeps the SwiftPackageProvider beans injected by Spring and resolves one either by matching a
 * URL or by provider id.
 */
package com.telralix.nexus.repository.swift.internal.provider;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SwiftProviderRegistry
{
  private static final Logger log = LoggerFactory.getLogger(SwiftProviderRegistry.class);

  private final List<SwiftPackageProvider> providers;

  @Autowired
  public SwiftProviderRegistry(List<SwiftPackageProvider> providers) {
    // List order is the lookup order for both finders, so when several providers accept a URL the
    // earliest one wins.
    this.providers = providers;
    log.info("Registered {} Git providers: {}",
        providers.size(),
        providers.stream().map(SwiftPackageProvider::getProviderId).toList());
  }

  /**
   * Find the first provider that supports the given URL
   */
  public Optional<SwiftPackageProvider> findProvider(String url) {
    // A null or blank URL returns empty without asking any provider.
    if (StringUtils.isNotBlank(url)) {
      final Optional<SwiftPackageProvider> provider = providers.stream()
          .filter(p -> p.supports(url))
          .findFirst();

      if (provider.isPresent()) {
        log.debug("Found provider {} for URL: {}", provider.get().getProviderId(), url);
      } else {
        log.debug("No provider found for URL: {}", url);
      }
      return provider;
    } else {
      log.debug("Empty URL provided to findProvider");
    }

    return Optional.empty();
  }

  /**
   * Get provider by ID
   */
  public Optional<SwiftPackageProvider> getProvider(String providerId) {
    // Ids match case-insensitively, so "GitHub" finds "github"; a null id matches nothing and
    // yields empty.
    return providers.stream()
        .filter(provider -> provider.getProviderId().equalsIgnoreCase(providerId))
        .findFirst();
  }

  /**
   * Get all registered providers
   */
  public List<SwiftPackageProvider> getAllProviders() {
    // Returns an unmodifiable snapshot, so callers cannot alter the registered list through it.
    return List.copyOf(providers);
  }
}
