/*
 * Stand-in for the host's RubyGems content store: the content tables of format rubygems, made at start as every
 * format's are.
 */
package org.sonatype.nexus.repository.rubygems.datastore.internal.store;

import org.sonatype.nexus.repository.content.store.FormatStoreSupport;
import org.sonatype.nexus.repository.rubygems.datastore.internal.RubygemsHostedRecipe;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier(RubygemsHostedRecipe.FORMAT)
public class RubygemsStoresProvider
    extends FormatStoreSupport<RubygemsContentRepositoryDAO, RubygemsComponentDAO, RubygemsAssetDAO,
    RubygemsAssetBlobDAO, RubygemsBrowseNodeDAO>
{
}
