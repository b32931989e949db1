/*
 * Stand-in for the older host's repository API: a derived property of an item, computed from
 * its uid (for example, whether the item is a checksum file).
 */
package org.sonatype.nexus.proxy.item.uid;

public interface Attribute<T>
{
}
