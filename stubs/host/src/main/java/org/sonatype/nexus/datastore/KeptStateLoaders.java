/*
 * Stand-in for the host's start of what it keeps: in the storage phase the tables of the plugins' configuration
 * stores are made (before the migration steps of the upgrade phase run) and the kept blob stores made again; the
 * kept repositories start at the end of the services phase, the kept tasks are scheduled at the end of the
 * repositories phase, the kept capabilities are made and activated and every secrets migrator runs at the end of the
 * tasks phase (the server's own beans start after the plugins' beans of the same phase).
 */
package org.sonatype.nexus.datastore;

import org.sonatype.goodies.lifecycle.LifecycleSupport;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.security.secrets.SecretsMigrator;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.REPOSITORIES;
import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.SERVICES;
import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.STORAGE;
import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.TASKS;

public final class KeptStateLoaders
{
  private KeptStateLoaders() {
  }

  @Component
  @ManagedLifecycle(phase = STORAGE)
  public static class Storage
      extends LifecycleSupport
  {
    private final ObjectProvider<ConfigStoreSupport<?>> configStores;

    private final BlobStoreManager blobStoreManager;

    public Storage(final ObjectProvider<ConfigStoreSupport<?>> configStores, final BlobStoreManager blobStoreManager) {
      this.configStores = configStores;
      this.blobStoreManager = blobStoreManager;
    }

    @Override
    protected void doStart() {
      configStores.forEach(store -> {
        try {
          store.dao();
        }
        catch (RuntimeException e) {
          log.error("The table of {} could not be made", store.getClass().getSimpleName(), e);
        }
      });
      blobStoreManager.loadKept();
    }
  }

  @Component
  @ManagedLifecycle(phase = SERVICES)
  public static class Repositories
      extends LifecycleSupport
  {
    private final RepositoryManager repositoryManager;

    public Repositories(final RepositoryManager repositoryManager) {
      this.repositoryManager = repositoryManager;
    }

    @Override
    protected void doStart() {
      repositoryManager.loadKept();
    }
  }

  @Component
  @ManagedLifecycle(phase = REPOSITORIES)
  public static class Tasks
      extends LifecycleSupport
  {
    private final TaskScheduler taskScheduler;

    public Tasks(final TaskScheduler taskScheduler) {
      this.taskScheduler = taskScheduler;
    }

    @Override
    protected void doStart() {
      taskScheduler.loadKept();
    }
  }

  @Component
  @ManagedLifecycle(phase = TASKS)
  public static class Capabilities
      extends LifecycleSupport
  {
    private final CapabilityRegistry capabilityRegistry;

    private final ObjectProvider<SecretsMigrator> secretsMigrators;

    public Capabilities(
        final CapabilityRegistry capabilityRegistry,
        final ObjectProvider<SecretsMigrator> secretsMigrators)
    {
      this.capabilityRegistry = capabilityRegistry;
      this.secretsMigrators = secretsMigrators;
    }

    @Override
    protected void doStart() {
      capabilityRegistry.loadKept();
      secretsMigrators.orderedStream().forEach(migrator -> {
        try {
          migrator.migrate();
        }
        catch (Exception e) {
          log.error("Secrets migration {} failed", migrator.getClass().getSimpleName(), e);
        }
      });
    }
  }
}
