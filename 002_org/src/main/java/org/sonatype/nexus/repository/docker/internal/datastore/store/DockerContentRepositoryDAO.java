package org.sonatype.nexus.repository.docker.internal.datastore.store;

import org.sonatype.nexus.repository.content.store.ContentRepositoryDAO;

/**
 * Docker content repository DAO; inherits every query from ContentRepositoryDAO.
 */
public interface DockerContentRepositoryDAO
    extends ContentRepositoryDAO
{
}
