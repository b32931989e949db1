package com.telralix.nexus.repository.composer.internal.store;

import org.sonatype.nexus.repository.content.store.ContentRepositoryDAO;

/**
 * Exists only to give the store a Composer-specific content repository DAO type.
 */
public interface ComposerContentRepositoryDAO
    extends ContentRepositoryDAO
{
  // No special methods needed for Composer
}
