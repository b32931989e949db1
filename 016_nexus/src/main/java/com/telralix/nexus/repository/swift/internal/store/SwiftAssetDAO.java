/*
 * Declares the Swift asset DAO, adding nothing to AssetDAO.
 */
package com.telralix.nexus.repository.swift.internal.store;

import org.sonatype.nexus.repository.content.store.AssetDAO;

public interface SwiftAssetDAO extends AssetDAO {

}
