/*
 * Stand-in for the host's simple variable resolver: a request's path and the repository's format.
 */
package org.sonatype.nexus.repository.security;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.selector.VariableSource;
import org.sonatype.nexus.selector.VariableSourceBuilder;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("simple")
public class SimpleVariableResolverAdapter
    implements VariableResolverAdapter
{
  @Override
  public VariableSource fromRequest(final Request request, final Repository repository) {
    return new VariableSourceBuilder()
        .addVariable("path", request.getPath())
        .addVariable("format", repository.getFormat().getValue())
        .build();
  }
}
