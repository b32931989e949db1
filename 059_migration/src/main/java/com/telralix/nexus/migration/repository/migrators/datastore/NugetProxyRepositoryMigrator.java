/*
 * Migrates nuget proxy repositories like hosted ones, with two additions. Before initialization,
 * the repository's nugetProxy.nugetVersion attribute is switched to V2 through the repository
 * manager. Each created asset is also marked cached from the change's last-verified time.
 */
package com.telralix.nexus.migration.repository.migrators.datastore;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.assistant.MigrationAssistant;
import com.telralix.nexus.migration.client.xo.ChangeEntryXO;
import com.telralix.nexus.migration.repository.IngestMethod;

import jakarta.inject.Inject;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@ConditionalOnEdition(pro = true, community = true)
@Component
@Qualifier("nuget-proxy")
@Scope(SCOPE_PROTOTYPE)
public class NugetProxyRepositoryMigrator
    extends NugetHostedRepositoryMigrator
{
  private final RepositoryManager repositoryManager;

  @Inject
  public NugetProxyRepositoryMigrator(final RepositoryManager repositoryManager) {
    this.repositoryManager = repositoryManager;
  }

  @Override
  public void init(final MigrationAssistant assistant, final Repository repository, final IngestMethod ingestMethod) {
    try {
      // The configuration copy is edited and passed to the manager before super.init runs. Any
      // failure, including one from the update, is rethrown wrapped in a RuntimeException.
      Configuration configuration = repository.getConfiguration().copy();
      configuration.attributes("nugetProxy")
          .set("nugetVersion", "V2");
      repositoryManager.update(configuration);
      super.init(assistant, repository, ingestMethod);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected FluentAsset getOrCreateAsset(final ChangeEntryXO change) {
    // Cache marking runs after the parent has fully built the asset, including its attribute
    // overlay.
    FluentAsset asset = super.getOrCreateAsset(change);
    ProxyMetadataHelper.updateProxyMetadata(change, asset);
    return asset;
  }
}
