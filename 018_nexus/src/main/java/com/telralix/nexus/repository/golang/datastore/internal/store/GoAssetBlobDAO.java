package com.telralix.nexus.repository.golang.datastore.internal.store;

import org.sonatype.nexus.repository.content.store.AssetBlobDAO;

/**
 * Go asset blob DAO.
 */
public interface GoAssetBlobDAO
    extends AssetBlobDAO
{
}
