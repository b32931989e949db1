package com.telralix.nexus.repository.cargo.internal.store;

import org.sonatype.nexus.repository.content.store.FormatStoreSupport;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Binds the five Cargo DAO types to the generic format store support under the "cargo" qualifier.
 */
@Qualifier("cargo")
public class CargoStoresProvider
    extends FormatStoreSupport<CargoContentRepositoryDAO, CargoComponentDAO, CargoAssetDAO, CargoAssetBlobDAO,
    CargoBrowseNodeDAO>
{
}
