/*
 * Stand-in for the older host's repository API: the item attribute telling that an item is
 * a signature file (.asc).
 */
package org.sonatype.nexus.proxy.maven.uid;

import org.sonatype.nexus.proxy.item.uid.Attribute;

public class IsMavenArtifactSignatureAttribute
    implements Attribute<Boolean>
{
}
