/*
 * Exposes data store configurations to callers and checks create, update and delete requests
 * before passing them to the DataStoreManager. Each data store method runs only once the lifecycle
 * state is STARTED and after an authenticated subject holds the matching nexus:datastores
 * permission. Rejected requests surface as WebApplicationException with an HTTP status: 409 for a
 * duplicate name, 404 for an unknown name and 400 for a store still in use.
 */
package com.telralix.nexus.datastore.internal;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.validation.constraints.NotNull;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.stateguard.Guarded;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.datastore.DataStoreUsageChecker;
import org.sonatype.nexus.datastore.api.DataStore;
import org.sonatype.nexus.datastore.api.DataStoreConfiguration;
import org.sonatype.nexus.datastore.api.DataStoreManager;
import org.springframework.stereotype.Component;

import static org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport.State.STARTED;

/**
 * Service dealing with {@link DataStoreConfiguration} entities.
 */
@Component
@Singleton
@ManagedLifecycle(phase = ManagedLifecycle.Phase.SERVICES)
public class DataStoreConfigurationService
    extends StateGuardLifecycleSupport
{
  private final DataStoreManager dataStoreManager;

  /**
   * Injected checkers that can each veto a delete; with an empty list no store is ever reported as
   * in use.
   */
  private final List<DataStoreUsageChecker> dataStoreUsageCheckers;

  @Inject
  public DataStoreConfigurationService(
      final DataStoreManager dataStoreManager,
      final List<DataStoreUsageChecker> dataStoreUsageCheckers)
  {
    this.dataStoreManager = dataStoreManager;
    this.dataStoreUsageCheckers = dataStoreUsageCheckers;
  }

  /**
   * Get all data stores.
   */
  @Guarded(by = STARTED)
  @RequiresAuthentication
  @RequiresPermissions("nexus:datastores:read")
  public List<DataStoreConfiguration> getDataStores() {
    // Browses through a parallel stream and maps each DataStore to its configuration, so the
    // result holds one entry per store the manager yields.
    return StreamSupport.stream(dataStoreManager.browse().spliterator(), true)
        .map(DataStore::getConfiguration)
        .collect(Collectors.toList());
  }

  /**
   * Get single data store by name.
   */
  @Guarded(by = STARTED)
  @RequiresAuthentication
  @RequiresPermissions("nexus:datastores:read")
  public Optional<DataStoreConfiguration> getDataStore(final String dataStoreName) {
    // An unknown name yields an empty Optional rather than an exception.
    return dataStoreManager.get(dataStoreName).map(DataStore::getConfiguration);
  }

  /**
   * Create a new data store.
   */
  @Guarded(by = STARTED)
  @RequiresAuthentication
  @RequiresPermissions("nexus:datastores:create")
  public DataStore<?> create(@NotNull final DataStoreConfiguration configuration) throws Exception {
    // The duplicate name is rejected with 409 before the manager is asked to create anything.
    if (dataStoreManager.exists(configuration.getName())) {
      throw new WebApplicationException(
          "Data store '" + configuration.getName() + "' already exists.", Response.Status.CONFLICT);
    }

    return dataStoreManager.create(configuration);
  }

  /**
   * Update an existing data store.
   */
  @Guarded(by = STARTED)
  @RequiresAuthentication
  @RequiresPermissions("nexus:datastores:update")
  public DataStore<?> update(@NotNull final DataStoreConfiguration configuration) throws Exception {
    // Throws 404 for an unknown name, so the manager's update only ever sees names that exist at
    // this point.
    ensureDataStoreExists(configuration.getName());
    return dataStoreManager.update(configuration);
  }

  /**
   * Delete an existing data store.
   *
   * @param dataStoreName the name of the data store to be deleted.
   */
  @Guarded(by = STARTED)
  @RequiresAuthentication
  @RequiresPermissions("nexus:datastores:delete")
  public void delete(@NotNull final String dataStoreName) throws Exception {
    // anyMatch stops at the first checker that reports use, so later checkers are not consulted.
    boolean isInUse = dataStoreUsageCheckers.stream()
        .anyMatch(dataStoreUsageChecker -> dataStoreUsageChecker.isDataStoreUsed(dataStoreName));

    if (isInUse) {
      throw new WebApplicationException("The data store '" + dataStoreName + "' is in use.", Response.Status.BAD_REQUEST);
    }

    // Runs after the usage check, so an unknown name that some checker still reports as used gets
    // 400 rather than 404.
    ensureDataStoreExists(dataStoreName);

    dataStoreManager.delete(dataStoreName);
  }

  /**
   * Shared by update and delete to turn a missing store into a 404 response.
   */
  private void ensureDataStoreExists(final String dataStoreName) {
    if (!dataStoreManager.exists(dataStoreName)) {
      throw new WebApplicationException("The data store '" + dataStoreName + "' is unknown.", Response.Status.NOT_FOUND);
    }
  }
}
