package org.sonatype.nexus.repository.docker.internal.datastore.store;

import org.sonatype.nexus.repository.content.store.AssetDAO;

/**
 * Docker asset DAO; inherits every query from AssetDAO.
 */
public interface DockerAssetDAO
    extends AssetDAO
{
}
