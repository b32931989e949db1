/*
 * Describes the standard Docker cleanup task for the scheduler and binds type id
 * repository.docker.gc to DockerGCTask. It declares a repository picker and a required deploy
 * offset in hours. The values entered go into the task configuration, where DockerGCTask reads
 * deployOffset. Unlike DockerGCCustomTaskDescriptor, it has no property condition.
 */
package org.sonatype.nexus.repository.docker.tasks;

import jakarta.inject.Singleton;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.NumberTextFormField;
import org.sonatype.nexus.formfields.RepositoryCombobox;
import org.sonatype.nexus.repository.docker.DockerGCFacet;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;
import org.springframework.stereotype.Component;

@AvailabilityVersion(from = "1.0")
@Component
@Singleton
public class DockerGCTaskDescriptor
    extends TaskDescriptorSupport
{
  public static final String TYPE_ID = "repository.docker.gc";

  /**
   * This key must stay equal to the one DockerGCTask reads. If they differed, the task would fall
   * back to 24 every time.
   */
  public static final String DEPLOY_OFFSET = "deployOffset";

  public static final Number DEPLOY_OFFSET_INIT_VALUE = 24;

  public static final Number DEPLOY_OFFSET_MIN_VALUE = 0;

  private static final Messages messages = I18N.create(Messages.class);

  public DockerGCTaskDescriptor() {
    // The picker offers only repositories with DockerGCFacet, plus an entry for all of them. The
    // offset starts at 24 and cannot be set below 0.
    super(TYPE_ID, DockerGCTask.class, messages.name(), true, true,
        new RepositoryCombobox("repositoryName", messages.repositoryLabel(), messages.repositoryHelpText(),
            true).includingAnyOfFacets(DockerGCFacet.class).includeAnEntryForAllRepositories(),
        new NumberTextFormField(DEPLOY_OFFSET, "Deploy offset in hours",
            "Manifests and images deployed within this period before the task starts will not be deleted",
            true).withInitialValue(DEPLOY_OFFSET_INIT_VALUE).withMinimumValue(DEPLOY_OFFSET_MIN_VALUE)
    );
  }

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage(DockerGCTask.TASK_DESCRIPTION)
    String name();

    @DefaultMessage("Repository")
    String repositoryLabel();

    @DefaultMessage("Select the Docker repository to clean up")
    String repositoryHelpText();
  }
}
