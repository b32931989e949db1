package com.telralix.nexus.repository.nuget.datastore.store;

import org.sonatype.nexus.repository.content.store.AssetBlobDAO;

/**
 * NuGet asset blob DAO; inherits every query and adds none.
 */
public interface NugetAssetBlobDAO
    extends AssetBlobDAO
{
}
