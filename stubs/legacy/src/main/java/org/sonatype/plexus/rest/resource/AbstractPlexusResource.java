/*
 * Stand-in for the older host's REST layer: base of the Restlet resources.
 */
package org.sonatype.plexus.rest.resource;

import com.thoughtworks.xstream.XStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPlexusResource
    implements PlexusResource
{
  private final Logger logger = LoggerFactory.getLogger(getClass());

  private boolean modifiable;

  /**
   * Nothing to add here; resources register the aliases of their payloads.
   */
  @Override
  public void configureXStream(final XStream xstream) {
  }

  protected Logger getLogger() {
    return logger;
  }

  public boolean isModifiable() {
    return modifiable;
  }

  public void setModifiable(final boolean modifiable) {
    this.modifiable = modifiable;
  }
}
