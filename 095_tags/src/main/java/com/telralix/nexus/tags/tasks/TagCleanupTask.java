/*
 * Scheduled task that wraps its raw task configuration in a TagCleanupTaskConfiguration, validates
 * it, and only then passes it to the cleanup service. Prototype scope gives each lookup its own
 * instance. The task keeps no state of its own apart from the injected service.
 */
package com.telralix.nexus.tags.tasks;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.tags.service.TagCleanupService;

import jakarta.inject.Inject;

import org.sonatype.nexus.scheduling.Cancelable;
import org.sonatype.nexus.scheduling.TaskSupport;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@ConditionalOnEdition(pro = true, cloud = true)
@Component
@Scope("prototype")
public class TagCleanupTask
    extends TaskSupport implements Cancelable
{
  private final TagCleanupService tagCleanupService;

  @Inject
  public TagCleanupTask(final TagCleanupService tagCleanupService) {
    this.tagCleanupService = Preconditions.checkNotNull(tagCleanupService);
  }

  @Override
  protected Void execute() {
    TagCleanupTaskConfiguration configuration = getTagCleanupTaskConfiguration();
    // An invalid configuration ends the run with null, and validate has already logged why.
    // Validation must run first because it also compiles the name pattern that the service reads.
    if (!configuration.validate()) {
      return null;
    }
    tagCleanupService.cleanup(configuration);
    return null;
  }

  @Override
  public String getMessage() {
    // The status text is the fixed description from the descriptor.
    return TagCleanupTaskDescriptor.TASK_DESCRIPTION;
  }

  @VisibleForTesting
  protected TagCleanupTaskConfiguration getTagCleanupTaskConfiguration() {
    return new TagCleanupTaskConfiguration(getConfiguration());
  }
}
