/*
 * Stand-in for the older host's repository API: true for the files the server keeps for itself in a
 * repository.
 */
package org.sonatype.nexus.proxy.item.uid;

public class IsInternalAttribute
    implements Attribute<Boolean>
{
}
