/*
 * Runs a repository audit as a scheduled task. It reads the repository name and an evaluation
 * timestamp from the task configuration, resolves the repository and hands both to the file
 * walker. Whether the walk finishes, fails or the repository is missing, the finally block always
 * calls FirewallTaskManager.stopAudit for that repository name.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.scheduling.Cancelable;
import org.sonatype.nexus.scheduling.TaskSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class RepositoryAuditTask
  extends TaskSupport
  implements Cancelable
{

  /**
   * Configuration key holding the repository name; getRepositoryName reads it anew on every call.
   */
  public static final String REPOSITORY_NAME_KEY = "repositoryName";

  private final RepositoryManager repositoryManager;

  private final RepositoryAuditFileWalkerProcessor repositoryAuditFileWalkerProcessor;

  private final FirewallTaskManager firewallTaskManager;

  /**
   * Configuration key whose value is passed unchanged to the walker as the evaluation timestamp.
   */
  public static final String AUDIT_TIMESTAMP_KEY = "auditTimestamp";

  @Autowired
  public RepositoryAuditTask(final RepositoryManager repositoryManager,
                             final RepositoryAuditFileWalkerProcessor repositoryAuditFileWalkerProcessor,
                             final FirewallTaskManager firewallTaskManager)
  {
    this.repositoryManager = Preconditions.checkNotNull(repositoryManager);
    this.repositoryAuditFileWalkerProcessor = Preconditions.checkNotNull(repositoryAuditFileWalkerProcessor);
    this.firewallTaskManager = Preconditions.checkNotNull(firewallTaskManager);
  }

  public String getRepositoryName() {
    return getConfiguration().getString(REPOSITORY_NAME_KEY);
  }

  public String getMessage() {
    return "Auditing components in repository " + getRepositoryName();
  }

  @Override
  protected Object execute() throws Exception {

    try {
      String evalTimestamp = getConfiguration().getString(AUDIT_TIMESTAMP_KEY);
      log.debug("Audit started for repository {}", getRepositoryName());
      Repository repository = repositoryManager.get(getRepositoryName());
      // A missing repository raises IllegalArgumentException before the walk starts; stopAudit
      // still runs in the finally block.
      Preconditions.checkArgument(repository!= null, "Repository not found: " + getRepositoryName());
      repositoryAuditFileWalkerProcessor.walk(repository, evalTimestamp);
    }
    finally {
      // always stop the audit when the task ends
      firewallTaskManager.stopAudit(getRepositoryName());
    }
    return null;
  }
}
