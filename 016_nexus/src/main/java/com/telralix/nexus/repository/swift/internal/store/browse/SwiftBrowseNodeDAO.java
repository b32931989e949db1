/*
 * Declares the Swift browse node DAO, adding nothing to BrowseNodeDAO.
 */
package com.telralix.nexus.repository.swift.internal.store.browse;

import org.sonatype.nexus.repository.content.browse.store.BrowseNodeDAO;

public interface SwiftBrowseNodeDAO extends BrowseNodeDAO {

}
