/*
 * Stand-in for the host's Maven content store: the assets of format maven2 (the generic tables).
 */
package org.sonatype.nexus.repository.maven.internal.store;

import org.sonatype.nexus.repository.content.store.AssetDAO;

public interface Maven2AssetDAO
    extends AssetDAO
{
}
