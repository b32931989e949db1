/*
 * Stand-in for the host's Maven content store: the browse nodes of format maven2 (the generic tables).
 */
package org.sonatype.nexus.repository.maven.internal.store;

import org.sonatype.nexus.repository.content.browse.store.BrowseNodeDAO;

public interface Maven2BrowseNodeDAO
    extends BrowseNodeDAO
{
}
