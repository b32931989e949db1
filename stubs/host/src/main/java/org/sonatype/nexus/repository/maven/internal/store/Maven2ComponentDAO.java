/*
 * Stand-in for the host's Maven content store: the components of format maven2 (the generic tables).
 */
package org.sonatype.nexus.repository.maven.internal.store;

import org.sonatype.nexus.repository.content.store.ComponentDAO;

public interface Maven2ComponentDAO
    extends ComponentDAO
{
}
