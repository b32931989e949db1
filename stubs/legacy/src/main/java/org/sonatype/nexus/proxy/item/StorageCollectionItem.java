/*
 * Stand-in for the older host's repository API: a folder of a repository.
 */
package org.sonatype.nexus.proxy.item;

public interface StorageCollectionItem
    extends StorageItem
{
}
