package com.telralix.nexus.scm.api;

import com.telralix.nexus.scm.api.model.ProjectUrl;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Utilities used by both Gitlab and ApiClient embedded API Clients to place requests and turn them into Java.
 */
public interface GitApiClientUtils {

  /**
   * The number of trailing path segments, owner and repository, that buildBasePathFromRepoElements
   * removes.
   */
  int SIZE_OWNER_REPO = 2;

  /**
   * Create a {@link ProjectUrl} from the given repository URL.
   * <p>
   * Can be configured to handle both GitHub and SFDC URLs.
   * <p>
   * Override for custom parsing.
   * Implementations should know how best to extract the components needed to create a {@link ProjectUrl}
   *
   * @see ProjectUrl
   * @param repositoryUrl a github repository URL
   * @return the {@link ProjectUrl} representing the project
   */
  ProjectUrl createProjectUrl(final String repositoryUrl);

  /**
   * Create a {@link ProjectUrl} from the given repository URL.
   * <p>
   * Can be configured to handle both GitHub and SFDC URLs.
   * <p>
   * Override for custom parsing.
   * Implementations should know how best to extract the components needed to create a {@link ProjectUrl}
   *
   * @see ProjectUrl
   * @param repositoryUrl a github repository URL
   * @param context additional context, ignored by default
   * @return the {@link ProjectUrl} representing the project
   */
  default ProjectUrl createProjectUrl(final String repositoryUrl, final String context) {
    // The context is dropped. Overriding only the one-argument form also changes this overload.
    return createProjectUrl(repositoryUrl);
  }

  /**
   * Derive the BASE content API URL for the given host (protocol, domain, port).
   * For example:
   * <ul>
   *     <li>https://github.com</li>
   *     <li>https://github.example:8080 </li>
   * </ul>
   *
   * @param hostUrl the protocol and host part of the repository
   * @return a Content API URL
   */
  String getBaseApiUrl(final String hostUrl);

  /**
   * Derive the BASE content API URL for the given host (protocol, domain, port).
   * For example:
   * <ul>
   *     <li>https://github.com</li>
   *     <li>https://github.example:8080 </li>
   * </ul>
   *
   * @param hostUrl the protocol and host part of the repository
   * @param token access token, ignored by default
   * @return a Content API URL
   */
  default String getBaseApiUrl(final String hostUrl, final String token) {
    // The token is dropped, and the result is the same as getBaseApiUrl(hostUrl).
    return getBaseApiUrl(hostUrl);
  }

  /**
   * Derive the content API URL of the given repository URL.
   * For example https://github.example 'may' result in https://api.github.example
   *
   * @param repositoryUrl a GitHub repository URL
   * @return a Content API URL
   */
  String getApiUrl(final String repositoryUrl);

  /**
   * Derive the content API URL of the given repository URL.
   * For example https://github.example 'may' result in https://api.github.example
   *
   * @param repositoryUrl a GitHub repository URL
   * @param token access token, ignored by default
   * @return a Content API URL
   */
  default String getApiUrl(final String repositoryUrl, final String token) {
    // The token is dropped, and the result is the same as getApiUrl(repositoryUrl).
    return getApiUrl(repositoryUrl);
  }

  /**
   * This method is used to create the pullRequestInfoProviderUrl model which is a required model
   * in the DevOpsArtifact model.
   * This is created so we can remove information about the API key.
   * Should be implemented on a git provider.
   * @param repositoryUrl a project url that will be used to create the pullRequestInfoProviderUrl
   * @return a sanitised base url with only the host
   */
  String getPullRequestInfoProviderUrl(String repositoryUrl);

  /**
   * This method is used to create the pullRequestInfoProviderUrl model which is a required model
   * in the DevOpsArtifact model.
   * This is created so we can remove information about the API key.
   * Should be implemented on a git provider.
   * @param repositoryUrl a project url that will be used to create the pullRequestInfoProviderUrl
   * @param token access token, ignored by default
   * @return a sanitised base url with only the host
   */
  default String getPullRequestInfoProviderUrl(String repositoryUrl, String token) {
    // The token is dropped, and the result is the same as
    // getPullRequestInfoProviderUrl(repositoryUrl).
    return getPullRequestInfoProviderUrl(repositoryUrl);
  }

  /**
   * Not available unless overridden by the SCM implementation.
   *
   * @param repositoryUrl a project url
   * @return the contributor info provider url
   */
  default String getContributorInfoProviderUrl(String repositoryUrl) {
    // NotImplementedException is unchecked, unlike the IOExceptions used elsewhere, so callers
    // will not see it in a throws clause.
    throw new NotImplementedException("Not implemented for SCM");
  }

  /**
   * Expose the content type.
   *
   * @return the type of content expected by this API
   */
  String getApiContentType();

  /**
   * @param apiUrl for SCM
   * @return the base host including protocol & port for host
   */
  default String getBasicHost(URI apiUrl) {

    // A null URI would otherwise fail with a NullPointerException on getPort.
    if (apiUrl == null) {
      throw new IllegalArgumentException("No URL specified");
    }

    return apiUrl.getPort() > 0 ? String.format("%s://%s:%d", apiUrl.getScheme(), apiUrl.getHost(), apiUrl.getPort())
        : String.format("%s://%s", apiUrl.getScheme(), apiUrl.getHost());
  }

  /**
   * Calculate a base URL from a repository URL (e.g., https://github.com/foo/bar -> https://github.com)
   * @param repoUrl repository URL from which the base URL needs to be computed
   * @return the calculated base URL
   */
  default String getBaseUrlFromRepo(String repoUrl) throws URISyntaxException {
    // Throws URISyntaxException for a malformed repoUrl.
    URI url = new URI(repoUrl);
    // A path of /foo/bar splits to ["", "foo", "bar"]. Trailing empty strings are dropped, so
    // /foo/bar/ splits the same way.
    List<String> strippedPathElements = buildBasePathFromRepoElements(repoUrl, url.getPath().split("/"));
    // The leading "" is kept, so the joined path starts with "/". That is the form URI requires
    // when a host is given. For example, ["", "scm"] gives /scm.
    String path = String.join("/", strippedPathElements);
    return new URI(url.getScheme(), null, url.getHost(), url.getPort(), path, null, null).toString();
  }

  default List<String> buildBasePathFromRepoElements(String repoUrl, String[] pathComponents) {
    // min keeps the subList end from going negative. An empty path splits to [""], and removing
    // that element leaves an empty base path.
    int toRemove = Math.min(pathComponents.length, SIZE_OWNER_REPO);
    // Only the last two segments are removed. For example, ["", "foo", "bar"] gives [""], and ["",
    // "foo"] gives [] as well.
    return Arrays.asList(pathComponents).subList(0, pathComponents.length - toRemove);
  }


}
