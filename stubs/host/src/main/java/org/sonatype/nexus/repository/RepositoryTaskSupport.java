/*
 * Stand-in for the host's repository task support: a task run on the repository named by its "repositoryName"
 * setting, or, for "*", on every repository the task applies to.
 */
package org.sonatype.nexus.repository;

import java.util.stream.StreamSupport;

import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.scheduling.CancelableHelper;
import org.sonatype.nexus.scheduling.TaskSupport;
import org.springframework.beans.factory.annotation.Autowired;

import static com.google.common.base.Preconditions.checkArgument;

public abstract class RepositoryTaskSupport
    extends TaskSupport
{
  private static final String REPOSITORY_NAME_FIELD_ID = "repositoryName";

  private static final String ALL_REPOSITORIES = "*";

  private RepositoryManager repositoryManager;

  protected RepositoryTaskSupport() {
  }

  protected RepositoryTaskSupport(final boolean taskLoggingEnabled) {
    super(taskLoggingEnabled);
  }

  @Autowired
  public void setRepositoryManager(final RepositoryManager repositoryManager) {
    this.repositoryManager = repositoryManager;
  }

  @Override
  protected Object execute() throws Exception {
    String repositoryName = getRepositoryField();
    checkArgument(repositoryName != null && !repositoryName.isBlank(), "No repository given");
    if (ALL_REPOSITORIES.equals(repositoryName)) {
      for (Repository repository : (Iterable<Repository>) () -> StreamSupport
          .stream(repositoryManager.browse().spliterator(), false).filter(this::appliesTo).iterator()) {
        CancelableHelper.checkCancellation();
        execute(repository);
      }
    }
    else {
      Repository repository = repositoryManager.get(repositoryName);
      checkArgument(repository != null, "Repository '%s' does not exist", repositoryName);
      checkArgument(appliesTo(repository), "Task '%s' does not apply to repository '%s'", getName(), repositoryName);
      execute(repository);
    }
    return null;
  }

  /**
   * The repository setting: a repository name, or "*" for all.
   */
  protected String getRepositoryField() {
    return getConfiguration().getString(REPOSITORY_NAME_FIELD_ID);
  }

  protected abstract void execute(Repository repository);

  protected abstract boolean appliesTo(Repository repository);
}
