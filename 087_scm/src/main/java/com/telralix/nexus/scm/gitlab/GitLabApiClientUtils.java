package com.telralix.nexus.scm.gitlab;

import com.telralix.insight.client.utils.HttpClientUtils;
import com.telralix.insight.client.utils.UrlUtils;
import com.telralix.nexus.scm.InvalidRepositoryUrlException;
import com.telralix.nexus.scm.api.GitApiClientUtils;
import com.telralix.nexus.scm.api.model.ProjectUrl;
import com.telralix.nexus.scm.gitlab.dto.GitlabProjectUrl;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GitLabApiClientUtils
    implements GitApiClientUtils
{
  private static final Logger log = LoggerFactory.getLogger(GitLabApiClientUtils.class);

  static final String DEFAULT_GITLAB_HOSTNAME = "gitlab.com";

  static final String DEFAULT_GITLAB_URL = "https://" + DEFAULT_GITLAB_HOSTNAME + "/";

  private static final String DEFAULT_GITLAB_API_URL = DEFAULT_GITLAB_URL + "api/v4/";

  private static final String GITLAB_API_CONTENT_TYPE = "application/json";

  public static final String GITLAB_ENTERPRISE_API_PATH = "/api/v4/";

  /**
   * Shared by every probe: isApiUrlAccessible overwrites its server URL before each
   * GitLabApiClient is built.
   */
  private final HttpClientUtils.Configuration configuration;

  public GitLabApiClientUtils(final HttpClientUtils.Configuration configuration) {
    this.configuration = configuration;
  }

  @Override
  public String getApiUrl(final String repositoryUrl) {
    return getApiUrlForRepo(repositoryUrl);
  }

  /**
   * Tries candidate API roots from shortest to longest and returns the first that answers as a
   * GitLab API. Starting from the base B given by getBasicHost, for a path /ctx/ns/proj it probes
   * B/api/v4/, B/ctx/api/v4/, B/ctx/ns/api/v4/ and B/ctx/ns/proj/api/v4/, which finds servers
   * hosted under a context path. Throws InvalidRepositoryUrlException when the URL cannot be
   * parsed or when no candidate answers.
   */
  @Override
  public String getApiUrl(final String repositoryUrl, final String token) {
    try {
      URI url = new URI(repositoryUrl);

      String basicHost = getBasicHost(url);

      if (StringUtils.isNotBlank(url.getPath())) {
        // Drops the leading slash before splitting, so "/ctx/ns/proj" gives [ctx, ns, proj].
        String[] pathSegments = url.getPath().substring(1).split("/");

        // The bound is inclusive, so i = 0 tests the bare base and i = length tests the full path.
        for (int i = 0; i <= pathSegments.length; i++) {
          String apiUrl = basicHost;
          for (int j = 0; j < i; j++) {
            apiUrl = UrlUtils.appendUrlPaths(apiUrl, pathSegments[j]);
          }
          apiUrl += GITLAB_ENTERPRISE_API_PATH;

          if (isApiUrlAccessible(apiUrl, repositoryUrl, token)) {
            return apiUrl;
          }
        }
      }
      else { // skip the path segments check when there is no path
        String apiUrl = basicHost + GITLAB_ENTERPRISE_API_PATH;
        if (isApiUrlAccessible(apiUrl, repositoryUrl, token)) {
          return apiUrl;
        }
      }
    }
    catch (URISyntaxException e) {
      throw new InvalidRepositoryUrlException("Unable to parse repository URL: " + e);
    }

    throw new InvalidRepositoryUrlException("Invalid repository URL: " + repositoryUrl);
  }

  /**
   * Counts a URL as a GitLab API when the version request returns a non-null value, or when it
   * fails with HTTP 401, because an API answered but refused the credentials. Any other
   * IOException and a null version both count as not accessible.
   */
  private boolean isApiUrlAccessible(final String apiUrl, final String repositoryUrl, final String token) {
    // Changes the shared configuration in place, so the client built next receives this candidate
    // URL.
    configuration.setServerUrl(apiUrl);
    GitLabApiClient gitApiClient = new GitLabApiClient(configuration, repositoryUrl, token);
    try {
      String gitLabVersion = gitApiClient.getGitLabVersion();
      if (gitLabVersion == null) {
        return false;
      }
      return true;
    }
    catch (IOException e) {
      if (e instanceof HttpResponseException &&
          ((HttpResponseException) e).getStatusCode() == HttpStatus.SC_UNAUTHORIZED) { // when token is invalid or missing
        return true;
      }
      log.debug("Failed to get the Gitlab version via API URL '{}', error message: '{}'", apiUrl, e.getMessage());
      return false;
    }
  }

  /**
   * Get gitlab base api url.
   *
   * @param hostUrl Gitlab host url of target server.
   * @return gitlab base api url.
   */
  @Override
  public String getBaseApiUrl(final String hostUrl) {
    // Rejects null or empty input before parsing; this method never makes an HTTP call.
    if (StringUtils.isEmpty(hostUrl)) {
      throw new IllegalArgumentException("Invalid host URL: " + hostUrl);
    }

    try {
      URI projectUrl = new URI(hostUrl);
      // A string without a scheme, such as "gitlab.local", parses as a bare path with no host, so
      // it is rejected here.
      if (projectUrl.getHost() == null) {
        throw new IllegalArgumentException("Invalid host URL: " + hostUrl);
      }
      else if (projectUrl.getHost().equals(DEFAULT_GITLAB_HOSTNAME)) {
        return DEFAULT_GITLAB_API_URL;
      }
      else {
        if (hostUrl.endsWith("/")) {
          return hostUrl.substring(0, hostUrl.length() - 1) + GITLAB_ENTERPRISE_API_PATH;
        }
        else {
          return hostUrl + GITLAB_ENTERPRISE_API_PATH;
        }
      }
    }
    catch (URISyntaxException e) {
      throw new IllegalArgumentException("Unable to parse repository URL: " + e);
    }
  }

  @Override
  public String getBaseApiUrl(final String hostUrl, final String token) {
    // Unlike the one-argument form, this probes the server over HTTP and does not treat gitlab.com
    // specially.
    return getApiUrl(hostUrl, token);
  }

  @Override
  public String getPullRequestInfoProviderUrl(final String repositoryUrl) {
    return getApiUrl(repositoryUrl);
  }

  @Override
  public String getPullRequestInfoProviderUrl(final String repositoryUrl, final String token) {
    return getApiUrl(repositoryUrl, token);
  }

  /**
   * Offline counterpart of the probing getApiUrl: the base comes from GitlabProjectUrl.toBaseUrl
   * and nothing is requested from the server.
   */
  private String getApiUrlForRepo(final String repositoryUrl) {
    ProjectUrl projectUrl = createProjectUrl(repositoryUrl);

    if (projectUrl.getHost().equals(DEFAULT_GITLAB_HOSTNAME)) {
      return DEFAULT_GITLAB_API_URL;
    }
    else {
      return projectUrl.toBaseUrl() + GITLAB_ENTERPRISE_API_PATH;
    }
  }

  @Override
  public ProjectUrl createProjectUrl(final String repositoryUrl) {
    return new GitlabProjectUrl(repositoryUrl);
  }

  @Override
  public ProjectUrl createProjectUrl(final String repositoryUrl, final String urlContext) {
    return new GitlabProjectUrl(repositoryUrl, urlContext);
  }

  @Override
  public String getApiContentType() {
    return GITLAB_API_CONTENT_TYPE;
  }
}
