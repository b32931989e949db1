/*
 * Stand-in for the older host's repository API: true for the files a group keeps for itself, not
 * taken from its members.
 */
package org.sonatype.nexus.proxy.item.uid;

public class IsGroupLocalOnlyAttribute
    implements Attribute<Boolean>
{
}
