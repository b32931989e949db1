/*
 * Deletes incomplete Docker uploads in every repository that has a DockerHostedFacet, using one
 * age threshold in hours from the task configuration. execute checks the age first. It then walks
 * all repositories from RepositoryManager and calls purgeUploads on each hosted facet in turn.
 */
package org.sonatype.nexus.repository.docker.tasks;

import com.google.common.base.Preconditions;
import com.google.common.collect.Streams;

import jakarta.inject.Inject;

import java.time.Duration;
import java.util.Optional;

import org.sonatype.nexus.repository.docker.internal.DockerHostedFacet;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.scheduling.Cancelable;
import org.sonatype.nexus.scheduling.TaskSupport;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class DockerUploadPurgeTask
    extends TaskSupport
    implements Cancelable
{
  public static final String AGE_FIELD_ID = "age";

  private final RepositoryManager repositoryManager;

  @Inject
  public DockerUploadPurgeTask(
      final RepositoryManager repositoryManager)
  {
    this.repositoryManager = repositoryManager;
  }

  @Override
  public Void execute() throws Exception {
    // The -1 default means a missing age fails the check below with IllegalArgumentException, so
    // nothing is purged. An age of 0 passes and becomes a zero Duration.
    int ageHours = getConfiguration().getInteger(AGE_FIELD_ID, -1);
    Preconditions.checkArgument(ageHours >= 0, "Age in hours cannot be negative, found: %s.", ageHours);

    Streams.stream(repositoryManager.browse())
        .map(repository -> repository.optionalFacet(DockerHostedFacet.class))
        .filter(Optional::isPresent)
        .map(Optional::get)
        .forEach(dockerHostedFacet -> dockerHostedFacet.purgeUploads(Duration.ofHours(ageHours)));

    // A Void task has no result to return.
    return null;
  }

  @Override
  public String getMessage() {
    return "Delete incomplete docker uploads";
  }
}
