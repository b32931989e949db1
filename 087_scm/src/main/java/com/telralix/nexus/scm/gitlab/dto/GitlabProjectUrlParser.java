/*
 * Splits the path of a GitLab project URL into the part before the last segment (index 1) and the
 * last segment (index 2), optionally dropping a configured context prefix from the first.
 * parseContext returns the configured context unchanged, whatever URL it is given.
 */
package com.telralix.nexus.scm.gitlab.dto;

import com.google.common.base.CharMatcher;
import com.telralix.nexus.scm.InvalidRepositoryUrlException;
import com.telralix.nexus.scm.api.dto.BaseProjectUrlParser;
import com.telralix.nexus.scm.api.model.ProjectUrlParser;

import java.net.URI;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class GitlabProjectUrlParser
    extends BaseProjectUrlParser
    implements ProjectUrlParser
{
  final String context;

  public GitlabProjectUrlParser(final String context) {
    this.context = context;
  }

  @Override
  public String parseContext(final URI projectUrl) {
    return context;
  }

  @Override
  public String getPathPart(final URI projectUrl, final int index) {
    checkArgument(projectUrl.getPath(), Objects::nonNull);
    String path = projectUrl.getPath();

    // Rejects empty or one-character paths and paths with an empty segment, such as "/ns//proj".
    if (path == null || path.length() < 2 || path.contains("//")) {
      throw new InvalidRepositoryUrlException("Project path invalid.");
    }

    // Trims leading and trailing slashes, so "/ns/proj/" becomes "ns/proj".
    path = CharMatcher.anyOf("/").trimFrom(path);

    int lastIndex = path.lastIndexOf('/');
    // A single remaining segment, such as "proj", has nothing before it and is rejected.
    if (lastIndex == -1) {
      throw new InvalidRepositoryUrlException("Project path invalid.");
    }

    if (index == 1) {
      // With context "ctx", "ctx/group/sub/proj" gives "group/sub". The appended slash means the
      // context must match a whole leading segment. If only "ctx/proj" remains, lastIndex equals
      // the context length, so "ctx" itself is returned.
      if (StringUtils.isNotEmpty(context) && path.startsWith(context + "/") && lastIndex > context.length()) {
        return path.substring(context.length() + 1, lastIndex);
      }
      return path.substring(0, lastIndex);
    }
    else if (index == 2) {
      return path.substring(lastIndex + 1);
    }
    else {
      throw new InvalidRepositoryUrlException("Index invalid.");
    }
  }
}
