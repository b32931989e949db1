/*
 * Stand-in for the older host's repository API: the item attribute telling that an item is
 * a checksum file (.sha1, .md5).
 */
package org.sonatype.nexus.proxy.maven.uid;

import org.sonatype.nexus.proxy.item.uid.Attribute;

public class IsMavenChecksumAttribute
    implements Attribute<Boolean>
{
}
