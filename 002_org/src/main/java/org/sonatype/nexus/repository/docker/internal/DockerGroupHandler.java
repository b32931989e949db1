/*
 * Group read handler whose not-found outcome is handed to DockerNotFound, so a miss in a Docker
 * group surfaces as a Docker registry error for the requested asset kind rather than a bare 404.
 * Prototype scope gives each injection point its own instance.
 */
package org.sonatype.nexus.repository.docker.internal;

import com.google.common.base.Preconditions;

import org.sonatype.nexus.repository.group.GroupHandler;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class DockerGroupHandler
    extends GroupHandler
{
  private final DockerNotFound notFound;

  @Autowired
  public DockerGroupHandler(final DockerNotFound notFound)
  {
    this.notFound = Preconditions.checkNotNull(notFound);
  }

  @Override
  protected Response notFoundResponse(final Context context) {
    return notFound.generate(context);
  }
}
