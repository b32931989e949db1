/*
 * Runs the Docker garbage-collection pass on one repository at a time. execute looks up the
 * repository's DockerGCFacet and asks it to delete unused manifests and images, keeping those
 * deployed within the configured offset in hours. The offset key and its default come from
 * DockerGCCustomTaskDescriptor, whose form fills this task's configuration.
 */
package org.sonatype.nexus.repository.docker.tasks;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.RepositoryTaskSupport;
import org.sonatype.nexus.repository.docker.DockerGCFacet;
import org.sonatype.nexus.scheduling.Cancelable;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Custom task for garbage pruning that skips the cross-layers repository usage check.
 */
@Component
@Scope("prototype")
public class DockerGCCustomTask
    extends RepositoryTaskSupport
    implements Cancelable
{
  public static final String TASK_DESCRIPTION =
      "Docker - Delete unused manifests and images (Skip cross-layers repository usage check)";

  private static final Messages messages = I18N.create(Messages.class);

  @Override
  public String getMessage() {
    return messages.message();
  }

  @Override
  protected void execute(Repository repository) {
    DockerGCFacet gcFacet = repository.facet(DockerGCFacet.class);
    // A missing deployOffset falls back to 24. The final true is the only argument that differs
    // from DockerGCTask, which passes false.
    gcFacet.deleteUnusedManifestsAndImages(getConfiguration().getInteger(DockerGCCustomTaskDescriptor.DEPLOY_OFFSET,
        DockerGCCustomTaskDescriptor.DEPLOY_OFFSET_INIT_VALUE.intValue()), true);
  }

  /**
   * @return true if the repository contains the docker gc facet.
   */
  @Override
  protected boolean appliesTo(final Repository repository) {
    return repository.optionalFacet(DockerGCFacet.class).isPresent();
  }

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage(TASK_DESCRIPTION)
    String message();
  }
}
