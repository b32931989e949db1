/*
 * Imports files from a configured directory into a hosted repository as a scheduled, cancelable
 * task. execute reads the source directory, batch size and hard-link flag from the task
 * configuration and validates the directory through RepositoryImportHelper. It then passes them to
 * RepositoryImportService.doImport along with a cancellation callback. A null or blank directory,
 * or a failed validation, ends the task with an exception before any import.
 */
package com.telralix.nexus.exportimport.internal.importtask;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.exportimport.RepositoryImportHelper;

import jakarta.inject.Inject;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.RepositoryTaskSupport;
import org.sonatype.nexus.repository.types.HostedType;
import org.sonatype.nexus.scheduling.Cancelable;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Repository import task.
 */
@Component
@ConditionalOnEdition(pro = true)
@Scope("prototype")
public class RepositoryImportTask
    extends RepositoryTaskSupport
    implements Cancelable
{
  public static final String TASK_DESCRIPTION = "Repository - Import external files";

  /**
   * These are keys into the task configuration read in execute, while the hard-link key is written
   * there as a literal.
   */
  public static final String SOURCE_DIRECTORY_FIELD_ID = "sourceDir";

  public static final String BATCH_SIZE = "batchSize";

  private static final Messages messages = I18N.create(Messages.class);

  private final RepositoryImportService repositoryImportService;

  private final HostedType hostedType;

  @Inject
  public RepositoryImportTask(
      final RepositoryImportService repositoryImportService,
      final HostedType hostedType)
  {
    this.repositoryImportService = checkNotNull(repositoryImportService);
    this.hostedType = hostedType;
  }

  @Override
  public String getMessage() {
    return messages.message();
  }

  @Override
  protected void execute(final Repository repository) {
    log.info(
        "Starting repository import task for repository: '{}' ({})",
        repository.getName(),
        repository.getType().getValue());

    final String sourceDirectory = getConfiguration().getString(SOURCE_DIRECTORY_FIELD_ID);
    // Absent values fall back to a batch size of 1000 and hard links disabled, but the source
    // directory has no default and may be null.
    final Integer batchSize = getConfiguration().getInteger(BATCH_SIZE, 1000);
    final Boolean enableHardLink = getConfiguration().getBoolean("enableHardLinks", false);

    log.info(
        "Repository import configuration - sourceDirectory: '{}', batchSize: {}, enableHardLink: {}, repositoryField: '{}'",
        sourceDirectory,
        batchSize,
        enableHardLink,
        getRepositoryField());

    // A null value short-circuits before trim, so both null and whitespace-only values reach the
    // IllegalArgumentException branch.
    if (sourceDirectory != null && !sourceDirectory.trim().isBlank()) {
      try {
        log.debug("Validating source directory before import: '{}'", sourceDirectory);
        RepositoryImportHelper.validateSourceDirectory(sourceDirectory);
      }
      catch (RepositoryImportHelper.ValidationError e) {
        log.error("Invalid source directory '{}': {}", sourceDirectory, e.getMessage());
        log.error("Repository import task failed for repository '{}' due to source directory validation error",
            repository.getName());
        // The error is rethrown after logging so the task run fails rather than importing from an
        // invalid directory.
        throw e;
      }

      log.info("Starting import process for repository '{}' from source directory '{}'",
          repository.getName(), sourceDirectory);
      // The lambda reads isCanceled on each call, so the service can see a cancellation requested
      // after the import starts.
      repositoryImportService.doImport(
          sourceDirectory,
          getRepositoryField(),
          batchSize,
          enableHardLink,
          () -> isCanceled());

      log.info("Repository import task completed successfully for repository '{}'", repository.getName());
    }
    else {
      log.error("Source directory configuration is null or empty - sourceDirectory: '{}'", sourceDirectory);
      throw new IllegalArgumentException("Source directory must be specified");
    }
  }

  /**
   * Compares the repository's type with the injected hosted type, so only hosted repositories are
   * selected.
   */
  protected boolean appliesTo(final Repository repository) {
    return hostedType.equals(repository.getType());
  }

  private interface Messages
      extends MessageBundle
  {
    /**
     * The task description doubles as the default message returned by getMessage.
     */
    @DefaultMessage(TASK_DESCRIPTION)
    String message();
  }
}
