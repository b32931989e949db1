/*
 * Stand-in for the host's content API: content that wraps stored content.
 */
package org.sonatype.nexus.repository.content.store;

import org.sonatype.nexus.repository.content.RepositoryContent;

public interface WrappedContent<T extends RepositoryContent>
{
  T unwrap();
}
