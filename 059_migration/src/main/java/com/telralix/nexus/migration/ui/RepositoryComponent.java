/*
 * Exposes two Ext.Direct methods under the action "migration_Repository", both requiring the
 * "nexus:*" permission and both timed and exception-metered. read() builds a fresh
 * ReadRepositoryClient from the injected collaborators and the migration service's assistant, then
 * returns its repository list. defaults() probes the data store and blob store managers for fixed
 * store names and packs what exists, with the ingest method, into a DefaultsXO. No state changes
 * after construction; the assistant is looked up on every read rather than held in a field.
 */
package com.telralix.nexus.migration.ui;

import com.codahale.metrics.annotation.ExceptionMetered;
import com.codahale.metrics.annotation.Timed;
import com.softwarementors.extjs.djn.config.annotations.DirectAction;
import com.softwarementors.extjs.djn.config.annotations.DirectMethod;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.MigrationService;
import com.telralix.nexus.migration.assistant.MigrationAssistant;
import com.telralix.nexus.migration.client.RepositoryClient;
import com.telralix.nexus.migration.client.internal.ReadRepositoryClient;
import com.telralix.nexus.migration.repository.IngestMethod;
import com.telralix.nexus.migration.repository.RepositoryMigrationManager;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.datastore.api.DataStoreManager;
import org.sonatype.nexus.extdirect.DirectComponentSupport;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.migration.repository.IngestMethod.DOWNLOAD;

@Lazy
@ConditionalOnEdition(pro = true, community = true)
@Component
@Singleton
@DirectAction(action = "migration_Repository")
public class RepositoryComponent
    extends DirectComponentSupport
{
  private final MigrationService migration;

  private final RepositoryMigrationManager repositoryMigrationManager;

  private final RepositoryManager repositoryManager;

  private final DataStoreManager dataStoreManager;

  private final BlobStoreManager blobStoreManager;

  private final RepositoryClient repositoryClient;

  @Inject
  public RepositoryComponent(final MigrationService migration,
                             final RepositoryMigrationManager repositoryMigrationManager,
                             final RepositoryManager repositoryManager,
                             final DataStoreManager dataStoreManager,
                             final BlobStoreManager blobStoreManager,
                             final RepositoryClient repositoryClient)
  {
    // Each collaborator is null-checked here, so a missing dependency fails at construction
    // instead of at the first Direct call.
    this.migration = checkNotNull(migration);
    this.repositoryMigrationManager = checkNotNull(repositoryMigrationManager);
    this.repositoryManager = checkNotNull(repositoryManager);
    this.dataStoreManager = checkNotNull(dataStoreManager);
    this.blobStoreManager = checkNotNull(blobStoreManager);
    this.repositoryClient = checkNotNull(repositoryClient);
  }

  /**
   * Asked of the service on each call, so a read uses whatever assistant the service holds at that
   * moment.
   */
  private MigrationAssistant getAssistant() {
    return migration.getAssistant();
  }

  @DirectMethod
  @Timed
  @ExceptionMetered
  @RequiresPermissions("nexus:*")
  public List<RepositoryXO> read() {
    log.debug("read");
    // A new client is created per request, so nothing carries over from one read to the next.
    return new ReadRepositoryClient(repositoryClient, getAssistant(), repositoryManager, repositoryMigrationManager)
        .read();
  }

  @DirectMethod
  @Timed
  @ExceptionMetered
  @RequiresPermissions("nexus:*")
  public DefaultsXO defaults() {
    log.debug("defaults");

    // Set the defaults for the data store and blob store if they are available
    String dataStore = "nexus";
    // The data store manager reports absence with an empty Optional; when no store is named
    // "nexus", the default becomes null rather than naming a store that does not exist.
    if (dataStoreManager.get(dataStore).isEmpty()) {
      dataStore = null;
    }

    String blobStore = "default";
    // Unlike the data store lookup, the blob store manager signals a missing store with null,
    // hence the null check.
    if (blobStoreManager.get(blobStore) == null) {
      blobStore = null;
    }

    // The ingest method default is DOWNLOAD whether or not either store was found.
    return new DefaultsXO(dataStore, blobStore, DOWNLOAD);
  }

  /**
   * Simple carrier for default values.
   */
  public record DefaultsXO(String dataStore, String blobStore, IngestMethod ingestMethod) {
  }
}
