/*
 * Keeps each procured Maven hosted repository linked to a target repository and manages rules for
 * it. Procurement links (source ID, target ID and class) are read from ProcurementConfiguration,
 * and repository objects are resolved by ID through RepositoryRegistry. Starting procurement
 * validates the target, changes the repository's flags, saves the Nexus configuration and then
 * schedules a ProcurementWalkerTask. Stopping deletes the link first, restores the flags, saves,
 * and expires not-found caches. Rule additions and removals must pass a license check for the
 * injected feature; rule listing and matching do not.
 */
package com.telralix.nexus.procurement;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.telralix.nexus.procurement.persist.ProcurementConfiguration;
import com.telralix.nexus.procurement.persist.model.CProcuredRepository;
import com.telralix.nexus.procurement.rules.ProcurementRule;
import com.telralix.nexus.procurement.rules.ProcurementRuleMultiSet;
import com.telralix.nexus.procurement.rules.RuleRegistry;
import com.telralix.nexus.procurement.treeview.ProcurementTreeNode;
import com.telralix.nexus.procurement.treeview.ProcurementTreeNodeFactory;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.configuration.ConfigurationException;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.nexus.configuration.application.NexusConfiguration;
import org.sonatype.nexus.index.IndexerManager;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.maven.MavenGroupRepository;
import org.sonatype.nexus.proxy.maven.MavenHostedRepository;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.GroupRepository;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.utils.RepositoryStringUtils;
import org.sonatype.nexus.scheduling.NexusScheduler;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * Default {@link ProcurementManager} implementation.
 */
@Named()
@Singleton
public class DefaultProcurementManager
    extends ComponentSupport
    implements ProcurementManager
{
  /**
   * Used only by listNodes and validateChildren; every other lookup goes through
   * repositoryRegistry.
   */
  private final RepositoryRegistry repoRegistry;

  /**
   * Answers whether a repository ID is procured and holds each procured repository's target ID and
   * target class.
   */
  private final ProcurementConfiguration procurementConfiguration;

  private final RuleRegistry ruleRegistry;

  private final NexusConfiguration nexusConfiguration;

  private final RepositoryRegistry repositoryRegistry;

  private final IndexerManager indexerManager;

  private final NexusScheduler nexusScheduler;

  private final ProductLicenseManager licenseManager;

  /**
   * The licensed feature that addProcurementRule and removeProcurementRule verify before they
   * change rules.
   */
  private final Feature feature;

  /**
   * Every dependency is required: checkNotNull throws NullPointerException during injection rather
   * than on first use.
   */
  @Inject
  public DefaultProcurementManager(final RepositoryRegistry repoRegistry,
                                   final ProcurementConfiguration procurementConfiguration,
                                   final RuleRegistry ruleRegistry,
                                   final NexusConfiguration nexusConfiguration,
                                   final RepositoryRegistry repositoryRegistry,
                                   final IndexerManager indexerManager,
                                   final NexusScheduler nexusScheduler,
                                   final ProductLicenseManager licenseManager,
                                   final @Named("Procurement") Feature feature)
  {
    this.repoRegistry = Preconditions.checkNotNull(repoRegistry);
    this.procurementConfiguration = Preconditions.checkNotNull(procurementConfiguration);
    this.ruleRegistry = Preconditions.checkNotNull(ruleRegistry);
    this.nexusConfiguration = Preconditions.checkNotNull(nexusConfiguration);
    this.repositoryRegistry = Preconditions.checkNotNull(repositoryRegistry);
    this.indexerManager = Preconditions.checkNotNull(indexerManager);
    this.nexusScheduler = Preconditions.checkNotNull(nexusScheduler);
    this.licenseManager = Preconditions.checkNotNull(licenseManager);
    this.feature = Preconditions.checkNotNull(feature);
  }

  @Override
  public List<CProcuredRepository> listManagedRepositories()
      throws ConfigurationException, IOException
  {
    return procurementConfiguration.listProcuredRepositories();
  }

  /**
   * Throws InvalidConfigurationException if the repository is already procured or lacks a
   * MavenHostedRepository facet. Validation runs before any flag is changed, so a rejected target
   * leaves the repository as it was.
   */
  @Override
  public void startManagingRepository(final Repository repository, final String targetClass, final String targetId)
      throws ConfigurationException, IOException
  {
    if (!procurementConfiguration.isRepositoryProcured(repository.getId())) {
      try {
        if (!repository.getRepositoryKind().isFacetAvailable(MavenHostedRepository.class)) {
          throw new InvalidConfigurationException("The procured repository must be HOSTED type!");
        }

        final MavenHostedRepository mavenHostedRepository =
            repository.adaptToFacet(MavenHostedRepository.class);

        // validate target
        validateTarget(mavenHostedRepository, targetClass, targetId, mavenHostedRepository);

        // set the config
        mavenHostedRepository.setUserManaged(false);
        mavenHostedRepository.setNotFoundCacheActive(false);
        // Saves the flag changes before the walker task is created, so a failed save throws before
        // any task is submitted.
        nexusConfiguration.saveConfiguration();

        // start procurement walk
        final ProcurementWalkerTask task =
            nexusScheduler.createTaskInstance(ProcurementWalkerTask.class);
        // The task gets the repository and both target values; it is submitted with its own
        // message as its description.
        task.setRepository(repository);
        task.setTargetClass(targetClass);
        task.setTargetId(targetId);
        nexusScheduler.submit(task.getMessage(), task);
      }
      catch (NoSuchRepositoryException e) {
        // A missing target found during validateTarget reaches callers as a configuration error
        // rather than a registry error.
        throw new InvalidConfigurationException(e.getMessage(), e);
      }
    }
    else {
      throw new InvalidConfigurationException(
          "The repository with ID='" + repository.getId() + "' is already procured!"
      );
    }
  }

  /**
   * The procurement entry is deleted before the repository is adapted to a ProxyRepository facet.
   * Remote storage is then cleared, and user management, not-found caching and item aging are
   * switched back on. A repository that is not procured is rejected with
   * InvalidConfigurationException.
   */
  @Override
  public void stopManagingRepository(final Repository repository)
      throws ConfigurationException, IOException
  {
    if (procurementConfiguration.isRepositoryProcured(repository.getId())) {
      procurementConfiguration.deleteProcuredRepository(repository.getId());

      final ProxyRepository prepository = repository.adaptToFacet(ProxyRepository.class);
      // remove the procurement remote storage
      prepository.setRemoteStorage(null);
      prepository.setUserManaged(true);

      prepository.setNotFoundCacheActive(true);
      prepository.setItemAgingActive(true);

      // The configuration is saved before the caches are expired.
      nexusConfiguration.saveConfiguration();
      // expire the not found caches
      repository.expireNotFoundCaches(new ResourceStoreRequest("/"));
    }
    else {
      throw new InvalidConfigurationException(
          "The repository with ID='" + repository.getId() + "' is not procured!"
      );
    }
  }

  /**
   * A null argument gives NullPointerException, and a repository that is not procured gives
   * IllegalArgumentException. Both are unchecked, unlike the InvalidConfigurationException thrown
   * when the stored target ID no longer resolves.
   */
  @Override
  public Repository getTargetRepository(final Repository repository)
      throws ConfigurationException, IOException
  {
    Preconditions
        .checkNotNull(repository, "Passed in repository is null!");
    Preconditions
        .checkArgument(procurementConfiguration.isRepositoryProcured(repository.getId()), "The repository "
            + RepositoryStringUtils.getHumanizedNameString(repository) + " is not procured!");
    final CProcuredRepository procuredRepository =
        procurementConfiguration.readProcuredRepository(repository.getId());
    try {
      return repositoryRegistry.getRepository(procuredRepository.getTargetId());
    }
    catch (NoSuchRepositoryException e) {
      throw new InvalidConfigurationException("The procured repository "
          + RepositoryStringUtils.getHumanizedNameString(repository) + " points to a nonexistent target ID: "
          + procuredRepository.getTargetId(), e);
    }
  }

  /**
   * Scans every procured configuration and keeps those whose target ID equals the argument's ID.
   * The result is empty when nothing targets the repository. For example, if configs p1→t and p2→u
   * exist and t is passed, only p1 is returned.
   */
  @Override
  public List<Repository> getProcurementRepositoriesForTargetRepository(Repository repository)
      throws ConfigurationException, IOException
  {
    Preconditions
        .checkNotNull(repository, "Passed in repository is null!");
    final List<Repository> result = Lists.newArrayList();
    // dirty and simply iterate over procurement repositories and match target ID
    final List<CProcuredRepository> procuredConfigs =
        procurementConfiguration.listProcuredRepositories();
    for (CProcuredRepository procuredConfig : procuredConfigs) {
      if (repository.getId().equals(procuredConfig.getTargetId())) {
        try {
          // The first procured source ID that no longer resolves aborts the whole call, so no
          // partial list is returned.
          result.add(repositoryRegistry.getRepository(procuredConfig.getRepositoryId()));
        }
        catch (NoSuchRepositoryException e) {
          throw new InvalidConfigurationException("The procured repository "
              + procuredConfig.getRepositoryId() + " points to a nonexistent target ID: "
              + procuredConfig.getTargetId(), e);
        }
      }
    }
    return result;
  }

  /**
   * The index tree is listed from the target repository's ID. The nodes are built by a factory
   * bound to the procured repository and the rule registry, so the tree shows the target's content
   * with the procured repository's rules applied. There is no procured check here; the stored
   * configuration is read as is.
   */
  @Override
  public ProcurementTreeNode listNodes(Repository repository, String path)
      throws ConfigurationException, IOException
  {
    final CProcuredRepository repo = procurementConfiguration.readProcuredRepository(repository.getId());
    try {
      final Repository target = repoRegistry.getRepository(repo.getTargetId());
      final ProcurementTreeNodeFactory factory = new ProcurementTreeNodeFactory(repository, ruleRegistry);
      // The cast assumes the factory supplied to listNodes produces ProcurementTreeNode instances.
      return (ProcurementTreeNode) indexerManager.listNodes(factory, path, target.getId());
    }
    catch (NoSuchRepositoryException e) {
      throw new InvalidConfigurationException(
          "Procured repository ID='" + repo.getRepositoryId()
              + "' points to a nonexistent target CLASS='" + repo.getTargetClassId()
              + "' ID='" + repo.getTargetId() + "'?", e);
    }
  }

  @Override
  public ProcurementRule addProcurementRule(final Repository repository,
      final ArtifactCoordinate artifact, final String type, final Map<String, String> properties)
      throws ConfigurationException, IOException, LicensingException
  {
    // A LicensingException thrown here stops the call before the rule registry is touched.
    licenseManager.verifyLicenseAndFeature(feature);
    return ruleRegistry.addProcurementRule(repository, artifact, type, properties);
  }

  @Override
  public Set<ProcurementRule> listProcurementRules(final Repository repository, final Set<String> ids)
      throws ConfigurationException, IOException
  {
    // Listing needs no license check, only the registry lookup.
    return ruleRegistry.listProcurementRules(repository, ids);
  }

  @Override
  public void removeProcurementRule(final Repository repository, final Set<String> ids)
      throws ConfigurationException, IOException, LicensingException
  {
    licenseManager.verifyLicenseAndFeature(feature);
    // Like addProcurementRule, this is gated by the feature license before any rule is removed.
    ruleRegistry.removeProcurementRules(repository, ids);
  }

  @Override
  public void enforceRules(final Repository repository)
      throws ConfigurationException, IOException
  {

  }

  @Override
  public ProcurementRuleMultiSet matchRules(final Repository repository, ResourceStoreRequest request)
  {
    // Matching declares no checked exceptions and skips the license check, so it can be called on
    // each incoming request.
    return ruleRegistry.matchRules(repository, request);
  }

  /**
   * Validates the target of a procured repository: a group target must not contain the procured repository
   * (directly or through nested groups), any other target must have the same repository policy.
   *
   * @param repository  Maven hosted repository facet of the procured repository
   * @param targetClass class of the target repository
   * @param targetId    ID of the target repository
   * @param source      the procured repository
   */
  protected void validateTarget(final MavenHostedRepository repository,
                                final String targetClass,
                                final String targetId,
                                final MavenHostedRepository source)
      throws InvalidConfigurationException, NoSuchRepositoryException
  {
    final MavenRepository targetRepository;
    // A target ID that does not resolve to a Maven repository throws NoSuchRepositoryException out
    // of this method; startManagingRepository turns it into InvalidConfigurationException.
    targetRepository =
        repositoryRegistry.getRepositoryWithFacet(targetId, MavenRepository.class);
    if ("groups".equals(targetClass)) {
      final MavenGroupRepository targetGroupRepository;
      targetGroupRepository =
          repositoryRegistry.getRepositoryWithFacet(
              targetId, MavenGroupRepository.class
          );
    }

    // a group target must not contain the procured repository itself
    if (targetRepository.getRepositoryKind().isFacetAvailable(MavenGroupRepository.class)) {
      // Group targets are checked only for membership, including nested groups. Policies are not
      // compared, because a group's members carry their own policies.
      final MavenGroupRepository targetGroupRepository =
          targetRepository.adaptToFacet(MavenGroupRepository.class);
      validateChildren(repository.getId(), targetGroupRepository.getMemberRepositoryIds());
      log.debug(
          "Target {} of procured repository {} validated, no cyclic reference found",
          repository, targetGroupRepository
      );
    }
    else {
      // Other targets must have exactly the procured repository's policy; for example, a RELEASE
      // repository procuring from a SNAPSHOT target is rejected.
      if (!repository.getRepositoryPolicy().equals(targetRepository.getRepositoryPolicy())) {
        throw new InvalidConfigurationException(
          String.format(
            "Procurement repository %s and its target %s have different repository policy: %s != %s",
            repository,
            targetRepository,
            repository.getRepositoryPolicy(),
            targetRepository.getRepositoryPolicy()
          )
        );
      }
      log.debug(
          "Target validated, matching policies validated ({} -> {})",
          repository, targetRepository
      );
    }
  }

  /**
   * Works depth first: direct membership is checked first, then each member that resolves as a
   * GroupRepository is searched in turn. For example, if procured repository p targets group g1 =
   * [central, g2] and g2 = [p], the check passes for g1, then the recursion into g2 finds p and
   * throws.
   */
  private void validateChildren(final String id, final List<String> memberRepositoryIds)
      throws InvalidConfigurationException
  {
    if (memberRepositoryIds.contains(id)) {
      log.error("Target repository is a group that contains source repository.");
      throw new InvalidConfigurationException(
          "Target repository is a group that contains source repository.");
    }
    // if target repository ID contains a GROUP as member, recurse
    for (String memberId : memberRepositoryIds) {
      try {
        final GroupRepository group = repoRegistry.getRepositoryWithFacet(
            memberId, GroupRepository.class
        );
        validateChildren(id, group.getMemberRepositoryIds());
      }
      catch (NoSuchRepositoryException e) {
        // simply not a group, ignore it, continue
      }
    }
  }
}
