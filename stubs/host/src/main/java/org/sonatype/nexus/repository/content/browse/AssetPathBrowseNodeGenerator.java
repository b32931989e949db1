/*
 * Stand-in for the host's browse tree generator of formats laid out by path (a format's bean, by qualifier);
 * the stand-in builds no browse tree, so nothing asks it for paths.
 */
package org.sonatype.nexus.repository.content.browse;

public class AssetPathBrowseNodeGenerator
{
}
