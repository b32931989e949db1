/*
 * Stand-in for the host's entity API: the id of a stored entity.
 */
package org.sonatype.nexus.common.entity;

public interface EntityId
{
  String getValue();
}
