package com.telralix.nexus.repository.golang.datastore.internal.store;

import org.sonatype.nexus.repository.content.store.FormatStoreSupport;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Binds the Go DAOs to the format store support under the "go" qualifier.
 */
@Qualifier("go")
public class GoStoresProvider
    extends FormatStoreSupport<GoContentRepositoryDAO, GoComponentDAO, GoAssetDAO, GoAssetBlobDAO, GoBrowseNodeDAO>
{
}
