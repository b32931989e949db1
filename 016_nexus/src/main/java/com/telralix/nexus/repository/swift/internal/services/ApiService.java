package com.telralix.nexus.repository.swift.internal.services;

import java.util.List;

/**
 * Interface for services that generate API URLs for different git hosting platforms. This interface abstracts
 * away the differences between GitHub, GitLab, and other git hosting services, providing a unified API for the
 * remote service to use.
 */
public interface ApiService {

  /**
   * Gets the tags API URL for the specific git hosting platform.
   * 
   * @param scope the Swift package scope/organization
   * @param packageName the Swift package name
   * @return the tags API URL for the git hosting platform
   */
  String getTagsUrl(String remoteUrl, String scope, String packageName);

  /**
   * Gets the archive download URL for a specific version of the package.
   * 
   * @param scope the Swift package scope/organization
   * @param packageName the Swift package name
   * @param version the specific version to download
   * @return the archive download URL
   */
  String getArchiveUrl(String remoteUrl, String scope, String packageName, String version);

  /**
   * Gets the manifest download URL for one version of the package. Takes the same remoteUrl, scope
   * and packageName as getArchiveUrl, plus the version whose manifest is wanted.
   */
  String getManifestUrl(String remoteUrl, String scope, String packageName, String version);

  /**
   * Fetches package identifiers for the given URL.
   * 
   * @param packageRestUrl the REST API URL for the package
   * @return list of package identifiers
   */
  List<String> fetchIdentifiers(String packageRestUrl);
}
