/*
 * Stand-in for the host's RubyGems content store: the browse nodes of format rubygems (the generic tables).
 */
package org.sonatype.nexus.repository.rubygems.datastore.internal.store;

import org.sonatype.nexus.repository.content.browse.store.BrowseNodeDAO;

public interface RubygemsBrowseNodeDAO
    extends BrowseNodeDAO
{
}
