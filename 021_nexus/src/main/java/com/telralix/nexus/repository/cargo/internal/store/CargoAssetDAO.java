package com.telralix.nexus.repository.cargo.internal.store;

import org.sonatype.nexus.repository.content.store.AssetDAO;

/**
 * Cargo asset DAO; inherits every query from AssetDAO and adds none.
 */
public interface CargoAssetDAO
    extends AssetDAO
{
}
