/*
 * Declares the Swift asset blob DAO, adding nothing to AssetBlobDAO.
 */
package com.telralix.nexus.repository.swift.internal.store;

import org.sonatype.nexus.repository.content.store.AssetBlobDAO;

public interface SwiftAssetBlobDAO
    extends AssetBlobDAO
{
}
