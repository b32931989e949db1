/*
 * Stand-in for the older host's REST model: base of the response envelopes.
 */
package org.sonatype.nexus.rest.model;

import java.io.Serializable;

public abstract class NexusResponse
    implements Serializable
{
}
