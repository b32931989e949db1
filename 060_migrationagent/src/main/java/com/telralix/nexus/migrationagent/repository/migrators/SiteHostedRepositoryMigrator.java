/*
 * Migrates raw hosted files one to one. Each file becomes a component and an asset, both named by
 * its path without a leading slash, with the parent path as the component's group and no version.
 * Requests built here turn off welcome files, so each path is fetched as given.
 */
package com.telralix.nexus.migrationagent.repository.migrators;

import com.telralix.nexus.migrationagent.repository.AssetDetail;
import com.telralix.nexus.migrationagent.repository.ChangeDetail;
import com.telralix.nexus.migrationagent.repository.ComponentDetail;
import com.telralix.nexus.migrationagent.repository.WalkingRepositoryMigrator;

import javax.inject.Named;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageFileItem;

/**
 * {@link com.telralix.nexus.migrationagent.repository.RepositoryMigratorSupport} for Site repositories.
 */
@Named("raw-hosted")
public class SiteHostedRepositoryMigrator
    extends WalkingRepositoryMigrator
{
  @Override
  protected ResourceStoreRequest request(final String path) {
    final ResourceStoreRequest request = super.request(path);
    // Applied after the inherited request setup, on every request this migrator builds.
    request.getRequestContext().put("useWelcomeFiles", false);
    return request;
  }

  @Override
  protected void extract(final ChangeDetail change, final StorageFileItem file) throws Exception {
    String name = file.getPath();

    // strip the leading slash
    if (name.charAt(0) == '/') {
      // For example, '/docs/index.html' becomes 'docs/index.html'; a path with no leading slash is
      // kept as it is.
      name = name.substring(1, name.length());
    }

    ComponentDetail componentDetail = new ComponentDetail();
    // The parent path is used as the item reports it and is not stripped like the name.
    componentDetail.setGroup(file.getParentPath());
    componentDetail.setName(name);
    componentDetail.setVersion(null);
    change.setComponent(componentDetail);

    AssetDetail assetDetail = new AssetDetail();
    assetDetail.setName(name);
    extractAsset(assetDetail, file);

    change.setAsset(assetDetail);
  }
}
