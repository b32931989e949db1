/*
 * Stand-in for the older host's repository API: the item attribute telling that an item is
 * a Maven repository metadata file.
 */
package org.sonatype.nexus.proxy.maven.uid;

import org.sonatype.nexus.proxy.item.uid.Attribute;

public class IsMavenRepositoryMetadataAttribute
    implements Attribute<Boolean>
{
}
