/*
 * Stand-in for the host's routing rule API: whether matching requests are blocked or the only ones allowed.
 */
package org.sonatype.nexus.repository.routing;

public enum RoutingMode
{
  BLOCK, ALLOW
}
