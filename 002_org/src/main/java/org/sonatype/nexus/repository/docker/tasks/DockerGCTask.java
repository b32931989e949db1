/*
 * Standard Docker garbage-collection task. For each repository it runs on, execute reads a deploy
 * offset in hours from the configuration under DockerGCTaskDescriptor.DEPLOY_OFFSET, defaulting to
 * 24. It hands that offset to the DockerGCFacet and passes false as the second argument, where
 * DockerGCCustomTask passes true.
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

@Component
@Scope("prototype")
public class DockerGCTask
    extends RepositoryTaskSupport
    implements Cancelable
{
  public static final String TASK_DESCRIPTION = "Docker - Delete unused manifests and images";

  private static final Messages messages = I18N.create(Messages.class);

  @Override
  public String getMessage() {
    return messages.message();
  }

  @Override
  protected void execute(Repository repository) {
    DockerGCFacet gcFacet = repository.facet(DockerGCFacet.class);
    gcFacet.deleteUnusedManifestsAndImages(getConfiguration().getInteger(DockerGCTaskDescriptor.DEPLOY_OFFSET,
        DockerGCTaskDescriptor.DEPLOY_OFFSET_INIT_VALUE.intValue()), false);
  }

  /**
   * @return true if the repository contains the docker gc facet.
   */
  @Override
  protected boolean appliesTo(final Repository repository) {
    // Only repositories that carry DockerGCFacet report as applicable, which matches the facet
    // lookup in execute.
    return repository.optionalFacet(DockerGCFacet.class).isPresent();
  }

  private interface Messages
      extends MessageBundle
  {
    /**
     * The task message defaults to TASK_DESCRIPTION, the same text the descriptor shows as the
     * task name.
     */
    @DefaultMessage(TASK_DESCRIPTION)
    String message();
  }
}
