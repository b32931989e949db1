package com.telralix.nexus.scm.azure;

import com.telralix.nexus.scm.InvalidRepositoryUrlException;
import com.telralix.nexus.scm.api.dto.BaseProjectUrlParser;
import com.telralix.nexus.scm.api.model.ProjectUrlParser;

import java.net.URI;

/**
 * Splits an Azure DevOps repository path /organization/project/_git/repository: the namespace (index 1) is
 * everything before "_git", e.g. "organization/project", and the project (index 2) the repository after it.
 */
public class AzureProjectUrlParser
    extends BaseProjectUrlParser
    implements ProjectUrlParser
{
  private static final String GIT_SEGMENT = "/_git/";

  @Override
  public String getPathPart(final URI projectUrl, final int index) {
    String path = projectUrl.getPath();
    int git = path == null ? -1 : path.indexOf(GIT_SEGMENT);
    if (git <= 1) {
      throw new InvalidRepositoryUrlException("Project path invalid.");
    }
    if (index == 1) {
      return path.substring(1, git);
    }
    else if (index == 2) {
      String repository = path.substring(git + GIT_SEGMENT.length());
      int end = repository.indexOf('/');
      return end < 0 ? repository : repository.substring(0, end);
    }
    throw new InvalidRepositoryUrlException("Index invalid.");
  }
}
