package com.telralix.nexus.repository.golang.datastore.internal.store;

import org.sonatype.nexus.repository.content.store.AssetDAO;

/**
 * Go asset DAO.
 */
public interface GoAssetDAO
    extends AssetDAO
{
}
