package com.telralix.nexus.repository.cargo.internal.store;

import org.sonatype.nexus.repository.content.store.ContentRepositoryDAO;

/**
 * Cargo content repository DAO; inherits every query from ContentRepositoryDAO and adds none.
 */
public interface CargoContentRepositoryDAO
    extends ContentRepositoryDAO
{
}
