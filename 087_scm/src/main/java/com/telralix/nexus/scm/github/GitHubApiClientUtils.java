/*
 * Maps a repository or host URL to the GitHub endpoints a client needs. The public host github.com
 * gets fixed api.github.com addresses, while any other host is treated as GitHub Enterprise and
 * gets /api/v3/ for REST or /api/graphql for GraphQL appended to its base URL. It also supplies
 * the REST content type and builds the project URL object used for parsing.
 */
package com.telralix.nexus.scm.github;

import com.telralix.nexus.scm.api.GitApiClientUtils;
import com.telralix.nexus.scm.api.model.ProjectUrl;
import com.telralix.nexus.scm.github.dto.GitHubProjectUrl;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;

public final class GitHubApiClientUtils implements GitApiClientUtils {

  private static final String DEFAULT_GITHUB_HOSTNAME = "github.com";
  private static final String DEFAULT_GITHUB_API_URL = "https://api.github.com/";
  private static final String DEFAULT_GITHUB_GRAPHQL_API_URL = "https://api.github.com/graphql";
  private static final String GITHUB_API_CONTENT_TYPE = "application/vnd.github.v3+json";
  private static final String GITHUB_ENTERPRISE_API_PATH = "/api/v3/";
  private static final String GITHUB_ENTERPRISE_GRAPHQL_PATH = "/api/graphql";
  
  @Override
  public String getBaseApiUrl(final String hostUrl) {
    // Null and empty input both fail here, before URI parsing.
    if (StringUtils.isEmpty(hostUrl)) {
      throw new IllegalArgumentException("Invalid host URL: " + hostUrl);
    }

    try {
      URI projectUrl = new URI(hostUrl);

      // A string without a host, such as a bare path, parses but is rejected.
      if (projectUrl.getHost() == null) {
        throw new IllegalArgumentException("Invalid host URL: " + hostUrl);
      }

      // Only the exact host github.com takes this branch; other hosts, including subdomains, go
      // the enterprise route.
      if (projectUrl.getHost().equals(DEFAULT_GITHUB_HOSTNAME)) {
         return DEFAULT_GITHUB_API_URL;
      }

      // E.g. a host of ghe.internal yields getBasicHost's value followed by /api/v3/.
      final StringBuilder builder = new StringBuilder(getBasicHost(projectUrl))
          .append(GITHUB_ENTERPRISE_API_PATH);

      return builder.toString();
    } catch (URISyntaxException e) {
      // Syntax errors are rethrown unchecked with the parser's message.
      throw new IllegalArgumentException(
          "Unable to parse repository URL: " + e);
    }
  }
  
  @Override
  public String getApiUrl(final String repositoryUrl) {
    // Verify that this is a valid repository URL
    createProjectUrl(repositoryUrl);
    // The project URL built above is discarded; only its construction matters, and any exception
    // from it propagates before the host is examined.
    return getBaseApiUrl(repositoryUrl);
  }
  
  @Override
  public String getPullRequestInfoProviderUrl(final String repositoryUrl) {
    // Pull request info and contributor info share the same GraphQL endpoint.
    return getApiUrlForRepo(repositoryUrl, DEFAULT_GITHUB_GRAPHQL_API_URL, GITHUB_ENTERPRISE_GRAPHQL_PATH);
  }

  @Override
  public String getContributorInfoProviderUrl(final String repositoryUrl) {
    return getApiUrlForRepo(repositoryUrl, DEFAULT_GITHUB_GRAPHQL_API_URL, GITHUB_ENTERPRISE_GRAPHQL_PATH);
  }

  private String getApiUrlForRepo(final String repositoryUrl, final String defaultUrl, final String pathPart) {
    ProjectUrl projectUrl = createProjectUrl(repositoryUrl);

    if (projectUrl.getHost().equals(DEFAULT_GITHUB_HOSTNAME)) {
      return defaultUrl;
    }

    // Enterprise hosts get the GraphQL path appended to the base URL of the parsed project.
    return new StringBuilder(projectUrl.toBaseUrl()).append(pathPart).toString();
  }

  @Override
  public ProjectUrl createProjectUrl(final String repositoryUrl) {
    return new GitHubProjectUrl(repositoryUrl);
  }

  @Override
  public String getApiContentType() {
    return GITHUB_API_CONTENT_TYPE;
  }
}
