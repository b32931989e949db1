package com.telralix.nexus.repository.golang.datastore.internal.store;

import org.sonatype.nexus.repository.content.browse.store.BrowseNodeDAO;

/**
 * Go browse node DAO.
 */
public interface GoBrowseNodeDAO
    extends BrowseNodeDAO
{
}
