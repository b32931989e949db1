/*
 * Stand-in for the older host's repository API: true for items users don't see (the server's own
 * files).
 */
package org.sonatype.nexus.proxy.item.uid;

public class IsHiddenAttribute
    implements Attribute<Boolean>
{
}
