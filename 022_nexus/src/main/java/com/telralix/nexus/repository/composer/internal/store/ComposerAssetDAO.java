package com.telralix.nexus.repository.composer.internal.store;

import org.sonatype.nexus.repository.content.store.AssetDAO;

/**
 * Exists only to give the store a Composer-specific asset DAO type.
 */
public interface ComposerAssetDAO
    extends AssetDAO
{
  // No special methods needed for Composer
}
