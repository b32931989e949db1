/*
 * Stand-in for the host's REST support: base of a REST resource, with a logger.
 */
package org.sonatype.nexus.siesta;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.rest.Resource;

public abstract class ResourceSupport
    extends ComponentSupport
    implements Resource
{
}
