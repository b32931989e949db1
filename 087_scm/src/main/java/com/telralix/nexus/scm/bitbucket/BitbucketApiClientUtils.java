/*
 * Turns a repository URL into its parts and its API base. createProjectUrl splits the path into
 * namespace, project and any context path. getApiUrl passes the resulting base URL with context to
 * getBaseApiUrl, which gives the fixed cloud API for bitbucket.org and otherwise appends the
 * server API path. abbreviate stands apart and cuts long text fields.
 */
package com.telralix.nexus.scm.bitbucket;

import com.telralix.nexus.scm.InvalidRepositoryUrlException;
import com.telralix.nexus.scm.api.GitApiClientUtils;
import com.telralix.nexus.scm.api.dto.BaseProjectUrl;
import com.telralix.nexus.scm.api.model.ProjectUrl;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * URLs of Bitbucket Cloud (bitbucket.org, API 2.0) and Bitbucket Server (API 1.0). Repository URLs are
 * https://bitbucket.org/workspace/repository on the cloud, and on a server
 * https://host[/context]/scm/PROJECT/repository.git or https://host[/context]/projects/PROJECT/repos/repository.
 */
public final class BitbucketApiClientUtils
    implements GitApiClientUtils
{
  private static final Logger log = LoggerFactory.getLogger(BitbucketApiClientUtils.class);

  static final String BITBUCKET_CLOUD_HOSTNAME = "bitbucket.org";

  private static final String BITBUCKET_CLOUD_API_URL = "https://api.bitbucket.org/2.0/";

  private static final String BITBUCKET_SERVER_API_PATH = "/rest/api/1.0/";

  private static final String BITBUCKET_API_CONTENT_TYPE = "application/json";

  /**
   * Cuts a text to the length Bitbucket accepts for the field, ending it with "...".
   */
  public static String abbreviate(final String value, final int maxLength, final String fieldName) {
    // Null and short texts pass unchanged; longer ones are cut by StringUtils.abbreviate to
    // exactly maxLength characters with "..." included, e.g. 10 characters at limit 8 keep 5; a
    // limit below 4 makes it throw.
    if (value != null && value.length() > maxLength) {
      log.debug("Bitbucket {} longer than {} characters is cut", fieldName, maxLength);
      return StringUtils.abbreviate(value, maxLength);
    }
    return value;
  }

  @Override
  public ProjectUrl createProjectUrl(final String repositoryUrl) {
    URI url;
    try {
      // Malformed text and null both end up as InvalidRepositoryUrlException, with the cause kept.
      url = URI.create(repositoryUrl);
    }
    catch (IllegalArgumentException | NullPointerException e) {
      throw new InvalidRepositoryUrlException("Invalid project URL. " + e.getMessage(), e);
    }
    // Outer slashes are stripped before splitting, so /scm/PROJ/repo.git/ gives [scm, PROJ,
    // repo.git].
    List<String> segments = Arrays.asList(StringUtils.strip(StringUtils.defaultString(url.getPath()), "/").split("/"));
    int scm = segments.indexOf("scm");
    int projects = segments.indexOf("projects");
    String context = null;
    String namespace;
    String project;
    // The first "scm" segment marks the clone form, and what precedes it is the context, e.g.
    // /bb/scm/PROJ/repo.git gives context bb, namespace PROJ and project repo.git.
    if (scm >= 0 && segments.size() >= scm + 3) {
      context = String.join("/", segments.subList(0, scm));
      namespace = segments.get(scm + 1);
      project = segments.get(scm + 2);
    }
    else if (projects >= 0 && segments.size() >= projects + 4 && "repos".equals(segments.get(projects + 2))) {
      // The browse form needs "repos" right after the project key, and the repository follows it.
      context = String.join("/", segments.subList(0, projects));
      namespace = segments.get(projects + 1);
      project = segments.get(projects + 3);
    }
    else if (segments.size() == 2) {
      namespace = segments.get(0);
      // In any other path of exactly two segments, the first is the namespace and the second the
      // project, with no context.
      project = segments.get(1);
    }
    else {
      throw new InvalidRepositoryUrlException("Invalid project URL. Bitbucket is expecting format "
          + "https://bitbucket.org/workspace/repository or https://host/scm/PROJECT/repository.git");
    }
    // Only a trailing .git is removed. An empty context (marker segment first) becomes null, and
    // the port is -1 when the URL gives none.
    return new BitbucketProjectUrl(url.getScheme(), url.getHost(), url.getPort(), namespace,
        StringUtils.removeEnd(project, ".git"), StringUtils.defaultIfEmpty(context, null));
  }

  @Override
  public String getBaseApiUrl(final String hostUrl) {
    // Null, empty and host-less URLs, such as a bare path, are refused.
    if (StringUtils.isEmpty(hostUrl)) {
      throw new IllegalArgumentException("Invalid host URL: " + hostUrl);
    }
    URI url = URI.create(hostUrl);
    if (url.getHost() == null) {
      throw new IllegalArgumentException("Invalid host URL: " + hostUrl);
    }
    // Only the exact host bitbucket.org counts as the cloud; the URL's path and port are then
    // ignored.
    if (BITBUCKET_CLOUD_HOSTNAME.equals(url.getHost())) {
      return BITBUCKET_CLOUD_API_URL;
    }
    return StringUtils.removeEnd(hostUrl, "/") + BITBUCKET_SERVER_API_PATH;
  }

  @Override
  public String getApiUrl(final String repositoryUrl) {
    ProjectUrl projectUrl = createProjectUrl(repositoryUrl);
    return getBaseApiUrl(projectUrl.toBaseUrlWithContext());
  }

  @Override
  public String getPullRequestInfoProviderUrl(final String repositoryUrl) {
    return getApiUrl(repositoryUrl);
  }

  @Override
  public String getApiContentType() {
    return BITBUCKET_API_CONTENT_TYPE;
  }

  private static class BitbucketProjectUrl
      extends BaseProjectUrl
  {
    BitbucketProjectUrl(final String scheme, final String host, final int port, final String namespace,
                        final String project, final String context)
    {
      super(scheme, host, port, namespace, project, context);
    }

    @Override
    protected String getScmName() {
      return "Bitbucket";
    }

    @Override
    protected String getScmUrlExamples() {
      return "https://bitbucket.org/workspace/repository or https://host/scm/PROJECT/repository.git";
    }
  }
}
