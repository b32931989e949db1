/*
 * Stand-in for the host's REST API: marks a REST resource.
 */
package org.sonatype.nexus.rest;

public interface Resource
{
}
