/*
 * Overrides two hooks of the shared finish step for repositories in the content data store, using
 * state the base class holds for one repository: its name, the older server's detail of it, and
 * the clients and managers it reaches. The write policy is read fresh from the older server
 * through the assistant and run through this server's configuration factory for that format and
 * type. It is written only when it differs from the current one. The health check follows the flag
 * recorded in the repository's detail.
 */
package com.telralix.nexus.migration.repository.migrators.datastore;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.client.model.RepositoryDetailXO;
import com.telralix.nexus.migration.repository.RepositoryFinishStep;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.config.Configuration;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Ends the migration of a repository of the content data store: a hosted repository takes the write policy its
 * repository has on the older server now, and the health check is turned on where it was on there.
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
@Qualifier(RepositoryFinishStep.TYPE_NAME)
@Scope("prototype")
public class DatastoreRepositoryFinishStep
    extends RepositoryFinishStep
{
  private static final String WRITE_POLICY = "writePolicy";

  @Override
  protected void finalizeWritePolicy(final Repository repository) throws Exception {
    // Only hosted repositories take the write policy; any other type leaves the configuration as
    // it is.
    if (!"hosted".equals(repositoryDetail.getType())) {
      return;
    }
    RepositoryDetailXO current = repositoryClient.get(migrationService.getAssistant(), repositoryName);
    Object writePolicy = repositoryMigrationManager
        .findConfigurationFactory(current.getFormat(), current.getType()).create(current.getAttributes())
        .attributes("storage").get(WRITE_POLICY);
    // The configuration is copied before it is changed. The update is skipped when the older
    // server gives no policy or the two match as text, so an unchanged repository is never
    // updated.
    Configuration config = repositoryManager.get(repositoryName).getConfiguration().copy();
    if (writePolicy != null && !writePolicy.toString().equals(String.valueOf(config.attributes("storage")
        .get(WRITE_POLICY)))) {
      config.attributes("storage").set(WRITE_POLICY, writePolicy.toString());
      repositoryManager.update(config);
    }
  }

  @Override
  protected void maybeConfigureRepositoryHealthCheck(final Repository repository) {
    // The health check is switched on only when the detail holds exactly true and the task manager
    // supports the repository; otherwise nothing is changed, and an enabled check is not switched
    // off.
    if (Boolean.TRUE.equals(repositoryDetail.getAttributes().get("healthCheckEnabled"))
        && taskManager.isSupported(repository))
    {
      configService.setEnabled(repositoryName, true);
      taskManager.maybeScheduleTask(repository, false);
    }
  }
}
