/*
 * Stand-in for the host's RubyGems content store: the content repositories of format rubygems (the generic tables).
 */
package org.sonatype.nexus.repository.rubygems.datastore.internal.store;

import org.sonatype.nexus.repository.content.store.ContentRepositoryDAO;

public interface RubygemsContentRepositoryDAO
    extends ContentRepositoryDAO
{
}
