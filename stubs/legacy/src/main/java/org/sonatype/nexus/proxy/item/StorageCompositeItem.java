/*
 * Stand-in for the older host's repository API: an item whose content is merged from several sources (as the
 * members of a group).
 */
package org.sonatype.nexus.proxy.item;

public interface StorageCompositeItem
    extends StorageItem
{
}
