/*
 * PREPARE-phase step for one repository of the older server. In init it fetches the repository's
 * detail from the agent and checks that this server supports its format and type and has no
 * repository of that name. For a group it trims the member list and makes the step depend on the
 * prepare steps of members migrated with it. When run, it builds a configuration through the
 * format's factory, creates the repository offline on the chosen blob and data stores, and copies
 * firewall attributes when present. Last, it registers the repository's migrator, which the sync
 * step later looks up by name.
 */
package com.telralix.nexus.migration.repository;

import java.util.List;
import java.util.Map;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.MigrationService;
import com.telralix.nexus.migration.assistant.MigrationAssistant;
import com.telralix.nexus.migration.client.RepositoryClient;
import com.telralix.nexus.migration.firewall.FirewallMigrationFacade;
import com.telralix.nexus.migration.plan.Step;
import com.telralix.nexus.migration.plan.StepContext;
import jakarta.inject.Inject;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.upgrade.plan.Dependency;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Creates, offline, the repository of this server that one repository of the older server migrates into (a group
 * after its migrated members), and its migrator.
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
@Qualifier(RepositoryPrepareStep.TYPE_NAME)
@Scope("prototype")
public class RepositoryPrepareStep
    extends RepositoryStepSupport
{
  /**
   * Qualifier value that StepManager.createStep matches to build this step.
   */
  public static final String TYPE_NAME = "migration.repository";

  /**
   * Key in the agent's attributes; a map found there goes to the firewall facade after the
   * repository is created.
   */
  private static final String IQ_REPOSITORY_ATTRIBUTES = "iqRepositoryAttributes";

  private final MigrationService migrationService;

  private final RepositoryMigrationManager repositoryMigrationManager;

  private final RepositoryClient repositoryClient;

  private final FirewallMigrationFacade firewallMigrationFacade;

  private String dataStore;

  private String blobStore;

  private IngestMethod ingestMethod;

  @Inject
  public RepositoryPrepareStep(final MigrationService migrationService,
                               final RepositoryMigrationManager repositoryMigrationManager,
                               final RepositoryClient repositoryClient,
                               final FirewallMigrationFacade firewallMigrationFacade)
  {
    this.migrationService = checkNotNull(migrationService);
    this.repositoryMigrationManager = checkNotNull(repositoryMigrationManager);
    this.repositoryClient = checkNotNull(repositoryClient);
    this.firewallMigrationFacade = checkNotNull(firewallMigrationFacade);
  }

  @Override
  public String getType() {
    return TYPE_NAME;
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void doConfigure(final Map<String, Object> config) {
    phase = "PREPARE";
    // The repository name is required; a missing entry throws NullPointerException with the
    // message "repository".
    repositoryName = checkNotNull((String) config.get("repository"), "repository");
    selectedRepositories = (List<String>) config.get("selectedRepositories");
    dataStore = (String) config.get("dataStore");
    blobStore = (String) config.get("blobStore");
    // Needs exactly DOWNLOAD, FS_COPY or FS_LINK: another string throws IllegalArgumentException,
    // and a missing entry throws NullPointerException, so configure fails.
    ingestMethod = IngestMethod.valueOf((String) config.get("ingestMethod"));
    name = "Prepare repository: " + repositoryName;
  }

  @Override
  protected void doInit() {
    // Plan.init runs every step's init before any step runs, so an unreachable detail, an
    // unsupported format or an existing repository makes init throw IllegalStateException.
    repositoryDetail = repositoryClient.get(migrationService.getAssistant(), repositoryName);
    checkState(repositoryDetail != null, "Failed to fetch repository details from remote agent");
    checkState(repositoryMigrationManager.isSupported(repositoryDetail.getFormat(), repositoryDetail.getType(),
        repositoryDetail.getMemberRepositoryIds()), "Unsupported repository: %s", repositoryName);
    checkState(!repositoryManager.exists(repositoryName), "Repository already exists: %s", repositoryName);
    // Passes prepared as the dependency factory, so a group waits for the prepare steps of its
    // selected members and its member list holds only names that will exist.
    adjustGroupMembersAndDependencies(RepositoryPrepareStep::prepared);
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void doRun() throws Exception {
    // A group left with no members is not created and gets no migrator, so the sync step skips its
    // changes.
    if (isEmptyGroup()) {
      StepContext.getCurrent().log("Group repository would be empty and has not been created: %s", repositoryName);
      return;
    }
    MigrationAssistant assistant = migrationService.getAssistant();
    Map<String, Object> attributes = repositoryDetail.getAttributes();
    // The init check through isSupported made sure a factory exists for this format and type, so
    // the lookup result is used directly.
    Configuration configuration = repositoryMigrationManager
        .findConfigurationFactory(repositoryDetail.getFormat(), repositoryDetail.getType()).create(attributes);
    configuration.setRepositoryName(repositoryName);
    configuration.setOnline(false);
    NestedAttributesMap storage = configuration.attributes("storage");
    // The stores chosen in the configuration replace whatever storage names came from the agent's
    // attributes.
    storage.set("blobStoreName", blobStore);
    storage.set("dataStoreName", dataStore);
    Repository repository = repositoryManager.create(configuration);
    StepContext.getCurrent().log("Created repository %s", repositoryName);

    Object iqAttributes = attributes.get(IQ_REPOSITORY_ATTRIBUTES);
    if (iqAttributes instanceof Map) {
      firewallMigrationFacade.ingestRepositoryAttributes(repository, (Map<String, Object>) iqAttributes);
    }
    // Runs after creation because createMigrator looks the repository up by name and throws if it
    // does not exist; it also throws if a migrator for this name is already registered.
    repositoryMigrationManager.createMigrator(assistant, repositoryName, ingestMethod);
  }

  /**
   * Satisfied by the prepare step of the named repository.
   */
  public static Dependency<Step> prepared(final String repositoryName) {
    return new Dependency<>()
    {
      @Override
      public boolean satisfiedBy(final Step other) {
        // Matches on the repository name only, so any prepare step for that name satisfies the
        // dependency.
        return other instanceof RepositoryPrepareStep && ((RepositoryPrepareStep) other).repositoryName
            .equals(repositoryName);
      }

      @Override
      public String toString() {
        return "REPOSITORY-PREPARED(" + repositoryName + ")";
      }
    };
  }
}
