/*
 * Stand-in for the host's browse tree: one step of a path in the tree (shown name and request path).
 */
package org.sonatype.nexus.repository.browse.node;

public record BrowsePath(String displayName, String requestPath)
{
}
