/*
 * Default URI splitting for ProjectUrlParser: scheme and host are required, context is always
 * null, the port comes straight from the URI, and namespace and project are the path parts that
 * subclasses return for indexes 1 and 2.
 */
package com.telralix.nexus.scm.api.dto;

import com.telralix.nexus.scm.InvalidRepositoryUrlException;
import com.telralix.nexus.scm.api.model.ProjectUrlParser;

import java.net.URI;
import java.util.Objects;
import java.util.function.Predicate;

public abstract class BaseProjectUrlParser
    implements ProjectUrlParser
{
  @Override
  public String parseScheme(final URI url) {
    // A URI without a scheme or host, such as a relative path, throws
    // InvalidRepositoryUrlException.
    return checkArgument(url.getScheme(), Objects::nonNull);
  }

  @Override
  public String parseHost(final URI url) {
    return checkArgument(url.getHost(), Objects::nonNull);
  }

  @Override
  public String parseContext(final URI url) {
    return null;
  }

  @Override
  public int parsePort(final URI url) {
    return url.getPort();
  }

  @Override
  public String parseNamespace(final URI url) {
    return getPathPart(url, 1);
  }

  @Override
  public String parseProject(final URI url) {
    String project = getPathPart(url, 2);
    // Strips one trailing ".git", so "repo.git" gives "repo".
    return project.endsWith(".git") ? project.substring(0, project.lastIndexOf(".git")) : project;
  }

  @Override
  public abstract String getPathPart(final URI url, final int i);

  protected <T> T checkArgument(final T property, final Predicate<T> propertyDescription) {
    if (propertyDescription.negate().test(property)) {
      throw new InvalidRepositoryUrlException("Invalid project URL.");
    }
    return property;
  }
}
