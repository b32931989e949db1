/*
 * Stand-in for the older host's REST layer: base of the server's own Restlet resources.
 */
package org.sonatype.nexus.rest;

import org.sonatype.plexus.rest.resource.AbstractPlexusResource;

public abstract class AbstractNexusPlexusResource
    extends AbstractPlexusResource
{
}
