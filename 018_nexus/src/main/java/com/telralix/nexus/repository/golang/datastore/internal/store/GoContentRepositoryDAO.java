package com.telralix.nexus.repository.golang.datastore.internal.store;

import org.sonatype.nexus.repository.content.store.ContentRepositoryDAO;

/**
 * Go content repository DAO.
 */
public interface GoContentRepositoryDAO
    extends ContentRepositoryDAO
{
}
