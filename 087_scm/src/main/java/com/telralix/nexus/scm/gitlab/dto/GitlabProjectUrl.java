/*
 * Represents a GitLab project URL on top of BaseProjectUrl, supplying the GitLab path parser plus
 * a GitLab-specific name and example text. Constructors that take a full URL or path hand
 * BaseProjectUrl a parser. The namespace-and-project constructors pass none, because those parts
 * are given directly.
 */
package com.telralix.nexus.scm.gitlab.dto;

import com.telralix.nexus.scm.api.dto.BaseProjectUrl;
import com.telralix.nexus.scm.api.model.ProjectUrl;
import com.telralix.nexus.scm.api.model.ProjectUrlParser;

@SuppressWarnings("unused")
public class GitlabProjectUrl
    extends BaseProjectUrl
    implements ProjectUrl
{
  /**
   * Shared by every instance built without a context; it strips no context from the namespace.
   */
  private static final ProjectUrlParser urlParser = new GitlabProjectUrlParser(null);

  public GitlabProjectUrl(final String projectUrl) {
    super(projectUrl, urlParser);
  }

  public GitlabProjectUrl(final String projectUrl, final String context) {
    // A null context reuses the shared parser; any other value gets its own parser that strips
    // that context from the namespace.
    super(projectUrl, context == null ? urlParser : new GitlabProjectUrlParser(context));
  }

  public GitlabProjectUrl(final String scheme, final String host, final int port, final String path) {
    super(scheme, host, port, path, urlParser);
  }

  public GitlabProjectUrl(final String scheme, final String host, final String path) {
    super(scheme, host, path, urlParser);
  }

  public GitlabProjectUrl(
      final String scheme, final String host, final int port, final String namespace, final String project)
  {
    super(scheme, host, port, namespace, project);
  }

  public GitlabProjectUrl(final String scheme, final String host, final String namespace, final String project) {
    // Port -1 follows java.net.URI's value for a URL without an explicit port.
    super(scheme, host, -1, namespace, project);
  }

  @Override
  protected String getScmName() {
    return "GitLab";
  }

  @Override
  protected String getScmUrlExamples() {
    return "https://gitlab.com/organization/project or https://my.domain.com/organization/project";
  }
}
