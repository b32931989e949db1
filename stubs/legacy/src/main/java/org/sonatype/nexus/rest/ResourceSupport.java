/*
 * Stand-in for the older host's REST layer: base of the resources served both as Restlet resources and through
 * JAX-RS; the resource's URI is the value of its @Path.
 */
package org.sonatype.nexus.rest;

import javax.ws.rs.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkState;

public abstract class ResourceSupport
    extends AbstractNexusPlexusResource
    implements Resource
{
  protected final Logger log = LoggerFactory.getLogger(getClass());

  @Override
  public String getResourceUri() {
    Path path = getClass().getAnnotation(Path.class);
    checkState(path != null, "Resource has no @Path: %s", getClass().getName());
    return path.value();
  }
}
