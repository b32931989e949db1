/*
 * Stand-in for the host's content API: a stored component or asset.
 */
package org.sonatype.nexus.repository.content;

public interface RepositoryContent
{
}
