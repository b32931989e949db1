/*
 * Stand-in for the host's capability API: no capability has the id (answered 404 by the REST API).
 */
package org.sonatype.nexus.capability;

import javax.ws.rs.NotFoundException;

public class CapabilityNotFoundException
    extends NotFoundException
{
  public CapabilityNotFoundException(final CapabilityIdentity id) {
    super("Capability with id '" + id + "' not found");
  }
}
