/*
 * Stand-in for the older host's REST layer: marks a JAX-RS resource the host serves.
 */
package org.sonatype.nexus.rest;

public interface Resource
{
}
