package com.telralix.nexus.repository.swift.internal.provider;

/**
 * Provider that builds archive, manifest and repository URLs for a Git hosting service
 */
public interface SwiftPackageProvider
{
  String getProviderId();

  boolean supports(String url);

  String buildArchiveUrl(String owner, String repo, String version);

  String buildManifestUrl(String owner, String repo, String version);

  String buildUrl(String scope, String packageName);

  /**
   * Returns an identifier derived from the URL, or null if none can be derived.
   */
  String extractIdentifier(String url);
}
