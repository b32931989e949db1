package com.telralix.nexus.repository.terraform.internal.git.provider;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.sonatype.nexus.repository.proxy.ProxyServiceException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Service responsible for generating download URLs for Git repositories based on their hosting provider.
 * Supports common Git providers like GitHub, GitLab, and BitBucket by generating appropriate archive URLs.
 */
@Component
public class GitDownloadUrlProvider {

  private static final String GITHUB_HOST = "github.com";
  private static final String GITLAB_HOST = "gitlab.com";
  private static final String BITBUCKET_HOST = "bitbucket.org";

  private static final String GITHUB_URL_KEY = "git-hub-url";
  private static final String GITLAB_URL_KEY = "git-lab-url";
  private static final String BITBUCKET_URL_KEY = "bit-bucket-url";

  private static final String GITHUB_ARCHIVE_TEMPLATE =
      "https://github.com/%s/%s/archive/%s.zip";
  private static final String GITLAB_ARCHIVE_TEMPLATE =
      "https://gitlab.com/%s/%s/-/archive/%s/%s-%s.zip";
  private static final String BITBUCKET_ARCHIVE_TEMPLATE =
      "https://bitbucket.org/%s/%s/get/%s.zip";

  private static final String GIT_URL_SUFFIX = ".git";
  private static final String DEFAULT_BRANCH_NAME = "main";
  private static final String REF_QUERY_PARAM = "ref";

  private static final String GIT_SCHEME = "git";
  private static final String HTTP_SCHEME = "http";
  private static final String HTTPS_SCHEME = "https";

  /**
   * "/owner/repo" splits into "", "owner", "repo", so three tokens is the minimum. Any path
   * segments after the repository are ignored.
   */
  private static final int MIN_PATH_TOKENS = 3;

  private final Map<String, String> providerUrlTemplates =
      ImmutableMap.of(
          GITHUB_URL_KEY, GITHUB_ARCHIVE_TEMPLATE,
          GITLAB_URL_KEY, GITLAB_ARCHIVE_TEMPLATE,
          BITBUCKET_URL_KEY, BITBUCKET_ARCHIVE_TEMPLATE
      );

  private final GitRemoteService gitRemoteService;

  @Autowired
  public GitDownloadUrlProvider(final GitRemoteService gitRemoteService) {
    // Fails at construction rather than on the first lookup.
    this.gitRemoteService = Preconditions.checkNotNull(gitRemoteService);
  }

  /**
   * Generates a download URI for the specified Git repository URL.
   *
   * @param gitRepositoryUri the Git repository URI (supports HTTP(S) and git:: prefixed URLs, restricted to https and
   *                         http scheme)
   * @return the download URI for the Git repository archive
   * @throws GitAPIException if Git operations fail
   * @throws URISyntaxException if the generated URI is malformed
   * @throws ProxyServiceException if the Git provider is not supported
   */
  public URI buildDownloadURI(final URI gitRepositoryUri)
      throws GitAPIException, URISyntaxException
  {
    // Order matters: git:: prefixed URIs report the scheme "git", so they must be normalized
    // before the http/https check or they would always be rejected.
    URI normalizedGitUrl = normalizeGitUrl(gitRepositoryUri);
    validateUrlScheme(normalizedGitUrl);
    GitDownloadableInfo downloadInfo = parseGitUrl(normalizedGitUrl);
    return generateDownloadUri(downloadInfo);
  }

  /**
   * Validates that the URI uses a supported scheme (http or https).
   *
   * @throws ProxyServiceException if the scheme is not supported
   */
  private void validateUrlScheme(final URI uri) {
    String scheme = uri.getScheme();
    if (!HTTP_SCHEME.equals(scheme) && !HTTPS_SCHEME.equals(scheme)) {
      throw new ProxyServiceException(
          "Unsupported URI scheme: " + scheme + ". Only http and https are supported.");
    }
  }

  /**
   * Normalizes Git URLs by stripping the git:: prefix ex: git::https://github.com/... -> https://github.com/...
   *
   * @param gitRepositoryUri the original Git URI
   * @return the normalized HTTP(S) URI
   */
  private URI normalizeGitUrl(final URI gitRepositoryUri) {
    if (GIT_SCHEME.equals(gitRepositoryUri.getScheme())) {
      return URI.create(gitRepositoryUri.getRawSchemeSpecificPart().substring(1));
    }
    return gitRepositoryUri;
  }

  /**
   * Parses a Git URL to extract repository information.
   *
   * @param gitUrl the Git URL to parse
   * @return GitDownloadableInfo containing parsed repository details
   * @throws GitAPIException if version resolution fails
   */
  private GitDownloadableInfo parseGitUrl(URI gitUrl) throws GitAPIException {
    String[] pathTokens = gitUrl.getPath().split("/");

    // [0] = empty (leading slash), [1] = owner, [2] = repo
    validatePathTokens(pathTokens);

    String owner = pathTokens[1];
    // A repository written as "repo.git" becomes "repo", so the archive URL uses the bare name.
    String repository = removeGitSuffix(pathTokens[2]);
    // A remote lookup happens only when the query has no ref parameter.
    String versionIdentifier = extractVersionIdentifier(gitUrl);

    return new GitDownloadableInfo(
        gitUrl.getHost(),
        owner,
        repository,
        versionIdentifier
    );
  }

  /**
   * Validates that the path tokens contain enough information for a Git repository URL.
   *
   * @param pathTokens the tokens from splitting the URL path
   * @throws ProxyServiceException if the path doesn't contain sufficient information
   */
  private void validatePathTokens(String[] pathTokens) {
    if (pathTokens.length < MIN_PATH_TOKENS) {
      throw new ProxyServiceException(
          "Invalid Git URL format. Expected format: host/owner/repository");
    }
  }

  /**
   * Removes .git suffix from repository name if present.
   */
  private String removeGitSuffix(String repositoryName) {
    if (repositoryName.endsWith(GIT_URL_SUFFIX)) {
      return repositoryName.substring(
          0, repositoryName.length() - GIT_URL_SUFFIX.length());
    }
    return repositoryName;
  }

  /**
   * Extracts the version identifier (branch, tag, or commit) from the URL.
   * If no specific ref is provided in query parameters, uses the default branch.
   *
   * @param gitUrl the Git URL to extract version from
   * @return the version identifier to use for downloading
   * @throws GitAPIException if default branch resolution fails
   */
  private String extractVersionIdentifier(URI gitUrl) throws GitAPIException {
    Map<String, String> queryParams = parseQueryParameters(gitUrl);
    String versionFromQuery = queryParams.get(REF_QUERY_PARAM);

    if (versionFromQuery != null) {
      return versionFromQuery;
    }

    String host = gitUrl.getHost();
    if (!GITHUB_HOST.equals(host) && !GITLAB_HOST.equals(host) && !BITBUCKET_HOST.equals(host)) {
      throw new ProxyServiceException("Unsupported Git hosting provider: " + host);
    }

    // The full URL string, including any query, is passed to the remote lookup.
    return getDefaultBranch(gitUrl.toString());
  }

  /**
   * Gets the default branch name for the given Git URL.
   *
   * @param gitUrl the Git repository URL
   * @return the default branch name
   * @throws GitAPIException if Git operations fail
   */
  private String getDefaultBranch(String gitUrl) throws GitAPIException {
    return gitRemoteService.getDefaultBranch(gitUrl);
  }

  /**
   * Parses query parameters from the URI.
   *
   * @param uri the URI to parse
   * @return map of query parameter names to values
   */
  private Map<String, String> parseQueryParameters(URI uri) {
    Map<String, String> parameters = new HashMap<>();
    String rawQuery = uri.getRawQuery();

    if (rawQuery == null) {
      return parameters;
    }

    // Pairs are split on "&" and URL-decoded, so "+" becomes a space and "%2F" becomes "/". A
    // repeated key keeps its last value. A pair with no "=", or one starting with "=", becomes a
    // key with an empty value.
    for (String pair : rawQuery.split("&")) {
      int separatorIndex = pair.indexOf("=");
      String key, value;

      if (separatorIndex > 0) {
        key = URLDecoder.decode(pair.substring(0, separatorIndex),
            StandardCharsets.UTF_8);
        value = URLDecoder.decode(pair.substring(separatorIndex + 1),
            StandardCharsets.UTF_8);
      } else {
        // Handle parameter without value
        key = URLDecoder.decode(pair, StandardCharsets.UTF_8);
        value = "";
      }
      parameters.put(key, value);
    }
    return parameters;
  }

  /**
   * Generates the actual download URI based on the parsed Git repository information.
   *
   * @param info the parsed Git repository information
   * @return the generated download URI
   * @throws URISyntaxException if the generated URI is malformed
   * @throws ProxyServiceException if the Git provider is not supported
   */
  private URI generateDownloadUri(GitDownloadableInfo info)
      throws URISyntaxException
  {
    String server = info.server();
    String owner = info.owner();
    String repo = info.repo();
    String version = info.versionIdentifier();

    return switch (server) {
      // The version is inserted without encoding. A ref containing characters that are not valid
      // in a URI makes new URI throw URISyntaxException.
      case GITHUB_HOST -> new URI(String.format(
          providerUrlTemplates.get(GITHUB_URL_KEY), owner, repo, version));
      case GITLAB_HOST -> new URI(String.format(
          providerUrlTemplates.get(GITLAB_URL_KEY), owner, repo, version, repo,
          version));
      case BITBUCKET_HOST -> new URI(String.format(
          providerUrlTemplates.get(BITBUCKET_URL_KEY), owner, repo, version));
      default -> throw new ProxyServiceException(
          "Unsupported Git hosting provider: " + server);
    };
  }
}
