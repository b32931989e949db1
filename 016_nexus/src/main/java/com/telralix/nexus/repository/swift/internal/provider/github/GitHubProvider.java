/*
 * Builds github.com archive, raw manifest and clone URLs, and maps GitHub repository URLs to
 * dotted Swift package identifiers.
 */
package com.telralix.nexus.repository.swift.internal.provider.github;

import com.telralix.nexus.repository.swift.internal.provider.SwiftPackageProvider;

import jakarta.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Named("github")
public class GitHubProvider implements SwiftPackageProvider
{
  private static final Logger log = LoggerFactory.getLogger(GitHubProvider.class);

  @Override
  public String getProviderId() {
    return "github";
  }

  @Override
  public boolean supports(String url) {
    // A plain substring test, so any URL with "github.com" anywhere in it is accepted, in the host
    // or elsewhere.
    if (StringUtils.isNotBlank(url) && url.contains("github.com")) {
      return true;
    }

    return false;
  }

  @Override
  public String buildArchiveUrl(String owner, String repo, String version) {
    return String.format("https://github.com/%s/%s/archive/%s.zip", owner, repo, version);
  }

  @Override
  public String buildManifestUrl(String owner, String repo, String version) {
    return String.format("https://raw.githubusercontent.com/%s/%s/%s/Package.swift", owner, repo, version);
  }

  @Override
  public String buildUrl(String scope, String packageName) {
    return String.format("https://github.com/%s/%s.git", scope, packageName);
  }

  @Override
  public String extractIdentifier(String url) {
    if (!supports(url)) {
      return null;
    }

    try {
      String normalized = StringUtils.removeEnd(url.replace("https://github.com/", "")
          .replace("git@github.com:", ""), ".git");

      if (normalized.isEmpty() || !normalized.contains("/")) {
        return null;
      }

      // Convert to Swift format: owner/repo -> owner.repo
      return normalized.replace("/", ".");
    } catch (Exception e) {
      log.warn("Failed to extract identifier from URL: {}", url, e);
      return null;
    }
  }
}
