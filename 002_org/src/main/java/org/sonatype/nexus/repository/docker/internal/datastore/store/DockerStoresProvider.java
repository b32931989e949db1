package org.sonatype.nexus.repository.docker.internal.datastore.store;

import com.telralix.nexus.content.docker.store.DockerComponentDAO;

import org.sonatype.nexus.repository.content.store.FormatStoreSupport;
import org.sonatype.nexus.repository.docker.internal.DockerFormat;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Binds the five Docker DAO types to the generic format store support under the "docker" qualifier.
 */
@Qualifier(DockerFormat.NAME)
public class DockerStoresProvider
    extends FormatStoreSupport<DockerContentRepositoryDAO, DockerComponentDAO, DockerAssetDAO, DockerAssetBlobDAO,
    DockerBrowseNodeDAO>
{
}
