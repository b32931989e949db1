/*
 * Scheduled task that walks every repository and, for each one whose quarantine flag is set,
 * writes its quarantine-enabled state again with a configured timestamp. Repositories without
 * quarantine are only logged at debug level. The task holds no state besides its injected
 * collaborators and the timestamp, and prototype scope gives each bean lookup its own instance.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.RepositoryAttributeStorage;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.scheduling.Cancelable;
import org.sonatype.nexus.scheduling.TaskSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@ConditionalOnEdition(cloud=true, community=true, pro=true)
public class FirewallQuarantineTimestampTask
    extends TaskSupport
    implements Cancelable
{
  private final RepositoryManager repositoryManager;
  private final RepositoryAttributeStorage repositoryAttributeStorage;
  /**
   * Timestamp written into every quarantined repository; it is injected from a property with a
   * literal default and used unchanged.
   */
  private final long quarantineTimestamp;

  @Autowired
  public FirewallQuarantineTimestampTask(
      final RepositoryManager repositoryManager,
      final RepositoryAttributeStorage repositoryAttributeStorage,
      @Value("${nexus.firewall.quarantineFix.quarantineTimestamp:559872000000}") final long quarantineTimestamp)
  {
    this.repositoryManager = Preconditions.checkNotNull(repositoryManager);
    this.repositoryAttributeStorage = Preconditions.checkNotNull(repositoryAttributeStorage);
    this.quarantineTimestamp = quarantineTimestamp;
  }

  @Override
  public String getMessage() {
    return "Resetting quarantine enabled timestamp in ALL repositories";
  }

  @Override
  protected Object execute() throws Exception {
    for (Repository repository : repositoryManager.browse()) {
      maybeUpdateQuarantineEnabledTimestamp(repository);
    }
    // The task reports no result value.
    return null;
  }

  private void maybeUpdateQuarantineEnabledTimestamp(final Repository repository) {
    String repositoryName = repository.getName();
    if (repositoryAttributeStorage.isQuarantineEnabled(repositoryName)) {
      log.info("Quarantine enabled for repository {}, will update REPOSITORY_QUARANTINE_ENABLED_TIMESTAMP_KEY",
          repositoryName);
      // Sets the flag to true again, its current value, together with the configured timestamp.
      repositoryAttributeStorage.forceSetQuarantineEnabled(repositoryName, true, quarantineTimestamp);
    } else {
      log.debug("Quarantine NOT enabled for repository {}, will apply no updates.", repositoryName);
    }
  }
}
