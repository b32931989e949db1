package com.telralix.nexus.repository.composer.internal.store;

import org.sonatype.nexus.repository.content.store.ComponentDAO;

/**
 * Exists only to give the store a Composer-specific component DAO type.
 */
public interface ComposerComponentDAO
    extends ComponentDAO
{
  // No special methods needed for Composer
}
