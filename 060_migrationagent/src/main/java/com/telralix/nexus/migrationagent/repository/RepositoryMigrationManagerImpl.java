/*
 * Keeps a map of active migrators keyed by repository id and starts and stops the store and event
 * handler as a unit. Migrators and configuration extractors are chosen from injected maps, trying
 * the key "format-type" first and then "format" alone. The format comes from the content class,
 * with overrides for site and yum repositories, and the type comes from the repository kind's
 * facets. getUnsupportedReason joins these lookups with checks for user management and firewall
 * auditing. The event handler reads the migrator map through findMigrator while createMigrator and
 * removeMigrator change it.
 */
package com.telralix.nexus.migrationagent.repository;

import com.google.common.base.Preconditions;
import com.telralix.nexus.migrationagent.firewall.FirewallMigrationFacade;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.GroupRepository;
import org.sonatype.nexus.proxy.repository.HostedRepository;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.repository.RepositoryKind;
import org.sonatype.nexus.proxy.repository.ShadowRepository;
import org.sonatype.nexus.yum.YumRegistry;
import org.sonatype.sisu.goodies.lifecycle.LifecycleManager;
import org.sonatype.sisu.goodies.lifecycle.LifecycleSupport;
import org.sonatype.sisu.goodies.lifecycle.internal.LifecycleManagerImpl;

/**
 * Default {@link RepositoryMigrationManager} implementation.
 */
@Named
@Singleton
public class RepositoryMigrationManagerImpl
    extends LifecycleSupport
    implements RepositoryMigrationManager
{
  private final RepositoryRegistry repositoryRegistry;

  private final YumRegistry yumRegistry;

  private final RepositoryMigrationStore store;

  private final RepositoryMigrationEventHandler eventHandler;

  /**
   * Keys are either "format-type", for example "maven2-proxy", or just "format". The exact key
   * wins over the format-only key.
   */
  private final Map<String, Provider<RepositoryMigrator>> migratorFactories;

  private final Map<String, RepositoryConfigurationExtractor> configurationExtractors;

  /**
   * Owns the store and event handler lifecycles, so they start and stop only through this manager.
   */
  private final LifecycleManager lifecycles = new LifecycleManagerImpl();

  /**
   * Accessed only inside synchronized (migrators). Event handler threads read it while create and
   * remove change it.
   */
  private final Map<String, RepositoryMigrator> migrators = new HashMap<>();

  private final FirewallMigrationFacade firewallMigrationFacade;

  @Inject
  public RepositoryMigrationManagerImpl(final RepositoryRegistry repositoryRegistry,
                                        final YumRegistry yumRegistry,
                                        final RepositoryMigrationStore store,
                                        final RepositoryMigrationEventHandler eventHandler,
                                        final Map<String, Provider<RepositoryMigrator>> migratorFactories,
                                        final Map<String, RepositoryConfigurationExtractor> configurationExtractors,
                                        final FirewallMigrationFacade firewallMigrationFacade)
  {
    this.repositoryRegistry = Preconditions.checkNotNull(repositoryRegistry);
    this.yumRegistry = Preconditions.checkNotNull(yumRegistry);
    this.store = Preconditions.checkNotNull(store);
    this.eventHandler = Preconditions.checkNotNull(eventHandler);
    this.migratorFactories = Preconditions.checkNotNull(migratorFactories);
    this.configurationExtractors = Preconditions.checkNotNull(configurationExtractors);
    this.firewallMigrationFacade = Preconditions.checkNotNull(firewallMigrationFacade);

    lifecycles.add(store);
    // The store is added before the event handler, so the handler is registered alongside a store
    // that is already part of the same lifecycle group.
    lifecycles.add(eventHandler);
  }

  @Override
  protected void doStart() throws Exception {
    lifecycles.start();
  }

  @Override
  protected void doStop() throws Exception {
    lifecycles.stop();
  }

  @Nullable
  private Provider<RepositoryMigrator> findMigratorFactory(final Repository repository) {
    String format = inferFormat(repository);
    String type = inferType(repository);

    log.debug("Finding upgrader for: {}-{} {}", format, type, repository.getId());

    Provider<RepositoryMigrator> factory;

    // First check for format and type specific factory
    factory = migratorFactories.get(String.format("%s-%s", format, type));
    if (factory == null) {
      // Next lookup format-only factory
      factory = migratorFactories.get(format);
    }

    return factory;
  }

  @Override
  public RepositoryMigrator createMigrator(final String repositoryId) throws NoSuchRepositoryException {
    Preconditions.checkNotNull(repositoryId);
    ensureStarted();

    synchronized (migrators) {
      // Fails with IllegalStateException for a duplicate, so the caller must call removeMigrator
      // before creating again.
      Preconditions.checkState(!migrators.containsKey(repositoryId), "Upgrader already exists for repository: %s", repositoryId);

      // An unknown id throws NoSuchRepositoryException here, before anything is added to the map.
      Repository repository = repositoryRegistry.getRepository(repositoryId);
      Provider<RepositoryMigrator> factory = findMigratorFactory(repository);
      // An unsupported format or type surfaces as IllegalStateException, not as a null return.
      Preconditions.checkState(factory != null, "Missing upgrader factory for: %s", repository.getId());

      RepositoryMigrator migrator = factory.get();
      log.info("Resolved upgrader for {}: {}", repositoryId, migrator);

      // init runs before put and inside the lock, so findMigrator never returns an uninitialized
      // migrator. If init throws, nothing is registered.
      migrator.init(repository);
      migrators.put(repositoryId, migrator);

      return migrator;
    }
  }

  @Nullable
  @Override
  public RepositoryMigrator findMigrator(final String repositoryId) {
    Preconditions.checkNotNull(repositoryId);
    ensureStarted();

    synchronized (migrators) {
      return migrators.get(repositoryId);
    }
  }

  @Override
  public void removeMigrator(final String repositoryId) throws NoSuchRepositoryException {
    Preconditions.checkNotNull(repositoryId);
    ensureStarted();

    // The repository is looked up outside the lock. An unknown id throws before the entry is
    // removed and before store cleanup runs.
    Repository repository = repositoryRegistry.getRepository(repositoryId);

    synchronized (migrators) {
      // Removing an id with no migrator is not an error, and the store is still cleaned for that
      // repository.
      migrators.remove(repositoryId);
      store.cleanup(repository);
      log.info("Removed upgrader: {}", repositoryId);
    }
  }

  @Override
  public boolean isSupported(final Repository repository) {
    return getUnsupportedReason(repository) == null;
  }

  @Override
  public String getUnsupportedReason(final Repository repository) {
    // Checks run in order and the first failure's message is returned. A repository that fails
    // several checks reports only the earliest one.
    if (!repository.isUserManaged()) {
        return "NXRM managed repositories not supported.";
    }

    // Upgrade needs both a migrator factory and a configuration extractor for the repository's
    // format and type.
    if (findMigratorFactory(repository) == null || findConfigurationExtractor(repository) == null) {
      return "Repository format/type not supported.";
    }

    // Audit-enabled repositories are rejected with the facade's own message, even when the format
    // is supported.
    if (firewallMigrationFacade.isAuditEnabled(repository)) {
      return firewallMigrationFacade.getUnsupportedReason();
    }

    return null;
  }

  @Override
  public String inferFormat(final Repository repository) {
    String id = repository.getRepositoryContentClass().getId();

    // Site -> Raw
    if ("site".equals(id)) {
      return "raw";
    }

    // Yum
    if (yumRegistry.isRegistered(repository.getId())) {
      return "yum";
    }

    return id;
  }

  @Override
  public String inferType(final Repository repository) {
    RepositoryKind kind = repository.getRepositoryKind();

    // The first facet found decides the type, so a kind exposing both proxy and hosted facets
    // counts as "proxy".
    if (kind.isFacetAvailable(ProxyRepository.class)) {
      return "proxy";
    }
    else if (kind.isFacetAvailable(HostedRepository.class)) {
      return "hosted";
    }
    else if (kind.isFacetAvailable(ShadowRepository.class)) {
      return "virtual";
    }
    else if (kind.isFacetAvailable(GroupRepository.class)) {
      return "group";
    }
    else {
      // This exception propagates through findMigratorFactory, findConfigurationExtractor and
      // getUnsupportedReason. isSupported therefore throws instead of returning false.
      throw new IllegalStateException("Unable to infer repository type: " + repository.getId());
    }
  }

  @Override
  public List<String> inferMemberRepositoryIds(final Repository repository) {
    GroupRepository groupRepository = repository.adaptToFacet(GroupRepository.class);
    if (groupRepository == null) {
      // Any repository that is not a group gets an empty list rather than null.
      return Collections.emptyList();
    }

    return groupRepository.getMemberRepositoryIds();
  }

  @Nullable
  @Override
  public RepositoryConfigurationExtractor findConfigurationExtractor(final Repository repository) {
    // Uses the same two-step key lookup as findMigratorFactory, so the two stay consistent for
    // getUnsupportedReason.
    Preconditions.checkNotNull(repository);
    String format = inferFormat(repository);
    String type = inferType(repository);

    log.debug("Finding configuration extractor for: {}-{} {}", format, type, repository.getId());

    RepositoryConfigurationExtractor extractor;

    // First check for format and type specific extractor
    extractor = configurationExtractors.get(String.format("%s-%s", format, type));
    if (extractor == null) {
      // Next lookup format-only extractor
      extractor = configurationExtractors.get(format);
    }

    return extractor;
  }
}
