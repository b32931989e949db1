/*
 * Registers the form for the custom Docker cleanup task and ties type id
 * repository.docker.gc.custom to DockerGCCustomTask. Because of @ConditionalOnProperty, Spring
 * creates this bean only when nexus.docker.gc.custom.enabled is set to true, so otherwise the task
 * cannot be chosen.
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
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@AvailabilityVersion(from = "1.0")
@Component
@Singleton
@ConditionalOnProperty(name = "nexus.docker.gc.custom.enabled", havingValue = "true")
public class DockerGCCustomTaskDescriptor
    extends TaskDescriptorSupport
{
  public static final String TYPE_ID = "repository.docker.gc.custom";

  public static final String DEPLOY_OFFSET = "deployOffset";

  /**
   * This value has two uses: it is the form's initial value, and it is the task's fallback when
   * deployOffset is absent from its configuration.
   */
  public static final Number DEPLOY_OFFSET_INIT_VALUE = 24;

  public static final Number DEPLOY_OFFSET_MIN_VALUE = 0;

  private static final Messages messages = I18N.create(Messages.class);

  public DockerGCCustomTaskDescriptor() {
    // The repository picker is required and lists only repositories that offer DockerGCFacet, plus
    // one entry that covers all of them. The offset field is also required and cannot be set below
    // DEPLOY_OFFSET_MIN_VALUE.
    super(TYPE_ID, DockerGCCustomTask.class, messages.name(), true, true,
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
    @DefaultMessage(DockerGCCustomTask.TASK_DESCRIPTION)
    String name();

    @DefaultMessage("Repository")
    String repositoryLabel();

    /**
     * Unlike the help text in DockerGCTaskDescriptor, this one warns of possible data loss before
     * the task is run.
     */
    @DefaultMessage("Select the Docker repository to clean up (Potential data loss if used incorrectly. Please contact "
        + "support for any queries/concerns before to run)")
    String repositoryHelpText();
  }
}
