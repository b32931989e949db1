package com.telralix.nexus.repository.composer.internal.store;

import org.sonatype.nexus.repository.content.store.AssetBlobDAO;

/**
 * Exists only to give the store a Composer-specific asset blob DAO type.
 */
public interface ComposerAssetBlobDAO
    extends AssetBlobDAO
{
  // No special methods needed for Composer
}
