/*
 * Stand-in for the host's API documentation: parameters a plugin adds to the documented operations of the given
 * HTTP methods on the given paths (the stand-in serves no API document; it keeps them for lookup).
 */
package org.sonatype.nexus.swagger;

import java.util.Collection;
import java.util.List;

import io.swagger.models.HttpMethod;
import io.swagger.models.parameters.Parameter;

public abstract class ParameterContributor<T extends Parameter>
{
  private final Collection<HttpMethod> httpMethods;

  private final List<String> paths;

  private final Collection<T> params;

  protected ParameterContributor(
      final Collection<HttpMethod> httpMethods,
      final List<String> paths,
      final Collection<T> params)
  {
    this.httpMethods = httpMethods;
    this.paths = paths;
    this.params = params;
  }

  /**
   * The parameters added to the operation of the method on the path; none for other operations.
   */
  public Collection<T> getParameters(final HttpMethod method, final String path) {
    return httpMethods.contains(method) && paths.contains(path) ? params : List.of();
  }
}
