package com.telralix.nexus.repository.cargo.internal.store;

import org.sonatype.nexus.repository.content.store.AssetBlobDAO;

/**
 * Cargo asset blob DAO; inherits every query from AssetBlobDAO and adds none.
 */
public interface CargoAssetBlobDAO
    extends AssetBlobDAO
{
}
