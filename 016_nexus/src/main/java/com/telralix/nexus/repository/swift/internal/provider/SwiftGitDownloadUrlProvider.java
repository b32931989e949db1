package com.telralix.nexus.repository.swift.internal.provider;

import com.google.common.base.Preconditions;
import com.telralix.nexus.repository.swift.internal.util.SwiftConstants;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.sonatype.nexus.repository.proxy.ProxyServiceException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SwiftGitDownloadUrlProvider
{
  private final SwiftRemoteService gitRemoteService;
  private final SwiftProviderRegistry providerRegistry;

  /**
   * Parsed pieces of a normalized repository URL; version is either the "ref" query value or the
   * remote default branch name.
   */
  public record GitRepoInfo(String host, String owner, String repo, String version) {
  }

  @Autowired
  public SwiftGitDownloadUrlProvider(final SwiftRemoteService gitRemoteService,
                                     final SwiftProviderRegistry providerRegistry) {
    this.gitRemoteService = Preconditions.checkNotNull(gitRemoteService);
    this.providerRegistry = Preconditions.checkNotNull(providerRegistry);
  }

  public URI buildArchiveDownloadURI(final URI gitRepositoryUri) throws GitAPIException, URISyntaxException {
    URI normalizedGitUrl = normalizeGitUrl(gitRepositoryUri);
    validateUrlScheme(normalizedGitUrl);

    GitRepoInfo repoInfo = parseGitUrl(normalizedGitUrl);
    SwiftPackageProvider provider = getProviderForHost(repoInfo.host());

    String archiveUrl = provider.buildArchiveUrl(repoInfo.owner(), repoInfo.repo(), repoInfo.version());
    return new URI(archiveUrl);
  }

  /**
   * Same pipeline as buildArchiveDownloadURI, differing only in asking the provider for the
   * manifest URL.
   */
  public URI buildManifestDownloadURI(final URI gitRepositoryUri) throws GitAPIException, URISyntaxException {
    final URI normalizedGitUrl = normalizeGitUrl(gitRepositoryUri);
    validateUrlScheme(normalizedGitUrl);

    final GitRepoInfo repoInfo = parseGitUrl(normalizedGitUrl);
    final SwiftPackageProvider provider = getProviderForHost(repoInfo.host());

    String manifestUrl = provider.buildManifestUrl(repoInfo.owner(), repoInfo.repo(), repoInfo.version());
    return new URI(manifestUrl);
  }

  /**
   * Parses a Git repository URL into its component parts
   */
  private GitRepoInfo parseGitUrl(URI gitUrl) throws GitAPIException {
    // A path like "/o/r.git" splits into ["", "o", "r.git"], so owner and repository sit at
    // indexes 1 and 2 and any further segments are ignored.
    String[] pathTokens = gitUrl.getPath().split("/");
    validatePathTokens(pathTokens);

    String owner = pathTokens[1];
    String repository = removeGitSuffix(pathTokens[2]);
    String versionIdentifier = extractVersionIdentifier(gitUrl);

    return new GitRepoInfo(gitUrl.getHost(), owner, repository, versionIdentifier);
  }

  /**
   * Finds the appropriate provider for the given host
   */
  private SwiftPackageProvider getProviderForHost(String host) {
    // Providers match on full URL strings, so the bare host is wrapped in an https URL before
    // lookup; the failure message lists every registered provider id.
    String tempUri = "https://" + host;
    return providerRegistry.findProvider(tempUri)
        .orElseThrow(() -> new ProxyServiceException(
            String.format("No Git provider available for host: %s. Supported providers: %s",
                host,
                providerRegistry.getAllProviders().stream()
                    .map(SwiftPackageProvider::getProviderId)
                    .collect(Collectors.joining(", ")))));
  }

  /**
   * Validates that the URL uses HTTP or HTTPS protocol
   */
  private void validateUrlScheme(URI uri) {
    String scheme = uri.getScheme();
    // The comparison is case-sensitive, so a scheme such as "HTTPS" is rejected here.
    if (StringUtils.isBlank(scheme) ||
        !("http".equals(scheme) || "https".equals(scheme))) {
      throw new ProxyServiceException("Unsupported URI scheme: " + scheme +
          ". Only http and https are supported.");
    }

    if (StringUtils.isBlank(uri.getHost())) {
      throw new ProxyServiceException("Invalid URI: missing host");
    }
  }

  /**
   * Normalizes Git protocol URIs to HTTPS
   */
  private URI normalizeGitUrl(URI gitRepositoryUri) {
    if ("git".equals(gitRepositoryUri.getScheme())) {
      String schemePart = gitRepositoryUri.getSchemeSpecificPart();
      if (schemePart.startsWith("//")) {
        schemePart = schemePart.substring(2);
      }
      return URI.create("https://" + schemePart);
    }
    return gitRepositoryUri;
  }

  /**
   * Validates that the path has the minimum required components
   */
  private void validatePathTokens(String[] pathTokens) {
    if (pathTokens.length < SwiftConstants.MIN_PATH_TOKENS) {
      throw new ProxyServiceException(
          "Invalid Git URL format. Expected format: github.com/owner/repository");
    }
  }

  /**
   * Removes Git suffix from repository name if present
   */
  private String removeGitSuffix(String repositoryName) {
    // Case-sensitive: "r.git" becomes "r", while "r.GIT" is kept as is.
    if (repositoryName.endsWith(".git")) {
      return repositoryName.substring(0, repositoryName.length() - ".git".length());
    }
    return repositoryName;
  }

  private String extractVersionIdentifier(URI gitUrl) throws GitAPIException {
    Map<String, String> queryParams = parseQueryParameters(gitUrl);

    // A blank or absent ref falls back to the remote default branch, queried with the whole URL
    // string, query included.
    String versionFromQuery = queryParams.get("ref");
    if (StringUtils.isNotBlank(versionFromQuery)) {
      return versionFromQuery;
    } else {
      return getDefaultBranch(gitUrl.toString());
    }
  }

  private String getDefaultBranch(String gitUrl) throws GitAPIException {
    return gitRemoteService.getDefaultBranch(gitUrl);
  }

  /**
   * Parses query parameters from a URI into a map
   */
  private Map<String, String> parseQueryParameters(URI uri) {
    Map<String, String> parameters = new HashMap<>();
    String rawQuery = uri.getRawQuery();

    if (StringUtils.isBlank(rawQuery)) {
      return parameters;
    }

    // Splits on "&" and URL-decodes keys and values; when a key repeats, the last occurrence wins.
    String[] pairs = rawQuery.split("&");
    for (String pair : pairs) {
      String key;
      String value;
      int separatorIndex = pair.indexOf("=");

      // Only the first "=" separates, so "ref=a=b" gives key "ref" and value "a=b"; a pair with no
      // "=" or starting with "=" becomes a key with an empty value.
      if (separatorIndex > 0) {
        key = URLDecoder.decode(pair.substring(0, separatorIndex), StandardCharsets.UTF_8);
        value = URLDecoder.decode(pair.substring(separatorIndex + 1), StandardCharsets.UTF_8);
      } else {
        key = URLDecoder.decode(pair, StandardCharsets.UTF_8);
        value = "";
      }

      parameters.put(key, value);
    }

    return parameters;
  }
}
