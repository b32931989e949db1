/*
 * Parses a GitHub repository URL by passing the string and one shared parser to the base class
 * constructor; the parser returns a path segment by its index.
 */
package com.telralix.nexus.scm.github.dto;

import com.telralix.nexus.scm.InvalidRepositoryUrlException;
import com.telralix.nexus.scm.api.dto.BaseProjectUrl;
import com.telralix.nexus.scm.api.dto.BaseProjectUrlParser;
import com.telralix.nexus.scm.api.model.ProjectUrl;

import java.net.URI;

/**
 * ProjectUrl for GitHub: the first two path segments are owner (namespace) and repository (project), so
 * https://github.com/owner/repo/pull/1 still names owner/repo.
 */
public class GitHubProjectUrl
    extends BaseProjectUrl
    implements ProjectUrl
{
  private static final BaseProjectUrlParser urlParser = new BaseProjectUrlParser()
  {
    @Override
    public String getPathPart(final URI url, final int index) {
      // The leading slash yields an empty first segment, so /owner/repo/pull/1 splits into [,
      // owner, repo, pull, 1]: index 1 is the owner and index 2 the repository.
      String[] segments = url.getPath() == null ? new String[0] : url.getPath().split("/");
      // A missing or empty segment, as in /owner or //repo, throws instead of returning a blank
      // part.
      if (segments.length <= index || segments[index].isEmpty()) {
        throw new InvalidRepositoryUrlException("Project path invalid.");
      }
      return segments[index];
    }
  };

  public GitHubProjectUrl(final String projectUrl) {
    super(projectUrl, urlParser);
  }

  @Override
  protected String getScmName() {
    return "GitHub";
  }

  @Override
  protected String getScmUrlExamples() {
    return "https://github.com/owner/repository or https://github.example.com/owner/repository";
  }
}
