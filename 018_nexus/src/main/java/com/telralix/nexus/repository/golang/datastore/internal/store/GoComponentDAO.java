package com.telralix.nexus.repository.golang.datastore.internal.store;

import org.sonatype.nexus.repository.content.store.ComponentDAO;

/**
 * Go component DAO.
 */
public interface GoComponentDAO
    extends ComponentDAO
{
}
