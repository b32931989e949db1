package com.telralix.nexus.repository.nuget.datastore.store;

import org.sonatype.nexus.repository.content.store.FormatStoreSupport;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Binds the five NuGet DAO types to the generic format store support under the "nuget" qualifier.
 */
@Component
@Qualifier("nuget")
public class NugetStoresProvider
    extends FormatStoreSupport<NugetContentRepositoryDAO, NugetComponentDAO, NugetAssetDAO, NugetAssetBlobDAO,
    NugetBrowseNodeDAO>
{
}
