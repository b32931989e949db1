package org.sonatype.nexus.repository.docker.internal.datastore.store;

import org.sonatype.nexus.repository.content.store.AssetBlobDAO;

/**
 * Docker asset blob DAO; inherits every query from AssetBlobDAO.
 */
public interface DockerAssetBlobDAO
    extends AssetBlobDAO
{
}
