/*
 * Stand-in for the host's selector support: the variables (path, format, coordinates) of a request, for
 * content selectors.
 */
package org.sonatype.nexus.repository.security;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.selector.VariableSource;

public interface VariableResolverAdapter
{
  VariableSource fromRequest(Request request, Repository repository);
}
