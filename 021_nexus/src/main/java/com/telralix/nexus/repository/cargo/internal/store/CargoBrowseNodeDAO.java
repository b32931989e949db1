package com.telralix.nexus.repository.cargo.internal.store;

import org.sonatype.nexus.repository.content.browse.store.BrowseNodeDAO;

/**
 * Cargo browse node DAO; inherits every query from BrowseNodeDAO and adds none.
 */
public interface CargoBrowseNodeDAO
    extends BrowseNodeDAO
{
}
