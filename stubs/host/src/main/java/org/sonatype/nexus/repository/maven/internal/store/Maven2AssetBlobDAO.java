/*
 * Stand-in for the host's Maven content store: the asset blobs of format maven2 (the generic tables).
 */
package org.sonatype.nexus.repository.maven.internal.store;

import org.sonatype.nexus.repository.content.store.AssetBlobDAO;

public interface Maven2AssetBlobDAO
    extends AssetBlobDAO
{
}
