/*
 * Stand-in for the host's RubyGems content store: the assets of format rubygems (the generic tables).
 */
package org.sonatype.nexus.repository.rubygems.datastore.internal.store;

import org.sonatype.nexus.repository.content.store.AssetDAO;

public interface RubygemsAssetDAO
    extends AssetDAO
{
}
