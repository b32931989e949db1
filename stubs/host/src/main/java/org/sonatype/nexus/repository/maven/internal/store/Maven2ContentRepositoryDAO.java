/*
 * Stand-in for the host's Maven content store: the content repositories of format maven2 (the generic tables).
 */
package org.sonatype.nexus.repository.maven.internal.store;

import org.sonatype.nexus.repository.content.store.ContentRepositoryDAO;

public interface Maven2ContentRepositoryDAO
    extends ContentRepositoryDAO
{
}
