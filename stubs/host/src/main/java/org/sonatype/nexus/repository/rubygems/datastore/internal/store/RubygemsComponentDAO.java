/*
 * Stand-in for the host's RubyGems content store: the components of format rubygems (the generic tables).
 */
package org.sonatype.nexus.repository.rubygems.datastore.internal.store;

import org.sonatype.nexus.repository.content.store.ComponentDAO;

public interface RubygemsComponentDAO
    extends ComponentDAO
{
}
