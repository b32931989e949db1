package org.sonatype.nexus.repository.docker.internal.datastore.store;

import org.sonatype.nexus.repository.content.browse.store.BrowseNodeDAO;

/**
 * Docker browse node DAO; inherits every query from BrowseNodeDAO.
 */
public interface DockerBrowseNodeDAO
    extends BrowseNodeDAO
{
}
