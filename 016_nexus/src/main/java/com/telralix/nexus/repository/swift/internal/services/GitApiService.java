package com.telralix.nexus.repository.swift.internal.services;

import com.telralix.nexus.repository.swift.internal.provider.SwiftGitDownloadUrlProvider;
import com.telralix.nexus.repository.swift.internal.provider.SwiftPackageProvider;
import com.telralix.nexus.repository.swift.internal.provider.SwiftProviderRegistry;
import com.telralix.nexus.repository.swift.internal.util.SwiftConstants;

import jakarta.inject.Named;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.codehaus.plexus.util.StringUtils;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Generic service for generating git hosting URLs that works with any git provider (GitHub, GitLab, etc.). This
 * service constructs generic Git repository URLs that JGit can understand.
 */
@Named("git")
@Component
public class GitApiService implements ApiService {

  private static final Logger log = LoggerFactory.getLogger(GitApiService.class);

  private final SwiftGitDownloadUrlProvider urlProvider;
  private final SwiftProviderRegistry providerRegistry;

  @Autowired
  public GitApiService(final SwiftGitDownloadUrlProvider urlProvider,
      final SwiftProviderRegistry providerRegistry) {
    this.urlProvider = urlProvider;
    this.providerRegistry = providerRegistry;
  }

  /**
   * Returns a ".git" repository URL, not a REST endpoint. If remoteUrl matches a registered
   * provider, that provider is used. Otherwise, including for blank input, the "github" provider
   * builds the URL. If no "github" provider is registered, this throws RuntimeException.
   */
  @Override
  public String getTagsUrl(final String url, final String scope, final String packageName) {
    // Default to GitHub if no specific provider is found

    SwiftPackageProvider gitProvider = null;

    // Try to detect the git provider from the URL if provided
    if (StringUtils.isNotBlank(url)) {
      gitProvider = providerRegistry.findProvider(url).orElse(null);

      if (ObjectUtils.isNotEmpty(gitProvider)) {
        // If the URL is already a complete repository URL, return it as is
        if (isCompleteRepositoryUrl(url)) {
          return url.endsWith(".git") ? url : url + ".git";
        } else {
          // Otherwise, construct the URL using the detected provider
          return gitProvider.buildUrl(scope, packageName);
        }
      }
    }

    // For null, blank URLs or URLs that don't match any provider, use the GitHub provider
    // to construct a URL
    gitProvider = providerRegistry.getProvider("github")
        .orElseThrow(() -> new RuntimeException("No Git provider available"));
    return gitProvider.buildUrl(scope, packageName);

  }

  /**
   * Checks if the provided URL is a complete repository URL. A complete URL should include organization/group and
   * repository name. For example, "https://github.com/myorg/myrepo" is a complete URL, but
   * "https://github.com/myorg" is not.
   *
   * @param url the URL to check
   * @return true if the URL is a complete repository URL, false otherwise
   */
  private boolean isCompleteRepositoryUrl(final String url) {
    try {
      URI uri = new URI(url);
      String path = uri.getPath();

      // If path is just "/" or empty, it's not a complete repository URL
      if (StringUtils.isBlank(path) || path.equals("/")) {
        return false;
      }

      // Split the path and count non-empty segments
      String[] segments = path.split("/");
      int nonEmptySegments = 0;
      for (String segment : segments) {
        if (!segment.isEmpty()) {
          nonEmptySegments++;
        }
      }

      // A complete repository URL must have at least two segments: org/group and repo name
      return nonEmptySegments >= SwiftConstants.MIN_REPOSITORY_PATH_SEGMENTS;

    } catch (Exception e) {
      // If URL can't be parsed, assume it's not a complete repository URL
      return false;
    }
  }

  /**
   * Resolves the repository URL through getTagsUrl, so it uses the same provider matching and
   * "github" fallback.
   */
  @Override
  public String getArchiveUrl(final String remoteUrl, final String scope, final String name,
      final String version) {
    try {
      String gitUrl = getTagsUrl(remoteUrl, scope, name);
      // The version is appended unencoded. A version containing characters the URI parser rejects
      // ends in URISyntaxException, which is rethrown below as RuntimeException.
      URI gitUri = new URI(gitUrl + "?ref=" + version);
      URI archiveUri = urlProvider.buildArchiveDownloadURI(gitUri);
      return archiveUri.toString();
    } catch (URISyntaxException | GitAPIException e) {
      log.error("Failed to build archive download URL for {}/{} version {}", scope, name, version, e);
      throw new RuntimeException("Failed to build archive download URL", e);
    }
  }

  @Override
  public String getManifestUrl(final String remoteUrl, final String scope, final String name,
      final String version) {
    try {
      String gitUrl = getTagsUrl(remoteUrl, scope, name);
      URI gitUri = new URI(gitUrl + "?ref=" + version);
      URI manifestUri = urlProvider.buildManifestDownloadURI(gitUri);
      return manifestUri.toString();
    } catch (URISyntaxException | GitAPIException e) {
      log.error("Failed to build manifest URL for {}/{} version {}", scope, name, version, e);
      throw new RuntimeException("Failed to build manifest download URL", e);
    }
  }

  /**
   * Generic method to fetch identifiers from a git repository. The identifier is extracted from the provided URL
   * by the matching provider.
   *
   * @param packageRestUrl the provided URL (in form of the REST API URL for the package)
   * @return list of identifiers, empty if no provider matches or no identifier could be extracted
   */
  @Override
  public List<String> fetchIdentifiers(final String packageRestUrl) {
    if (StringUtils.isBlank(packageRestUrl)) {
      return Collections.emptyList();
    }

    // Never returns null. The list is empty when no provider matches or the provider extracts no
    // identifier.
    return providerRegistry.findProvider(packageRestUrl)
        .map(provider -> {
          String identifier = provider.extractIdentifier(packageRestUrl);
          return identifier != null ? Collections.singletonList(identifier) : Collections.<String>emptyList();
        })
        .orElse(Collections.emptyList());
  }
}
