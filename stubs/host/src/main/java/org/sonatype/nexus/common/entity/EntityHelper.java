/*
 * Stand-in for the host's entity helpers.
 */
package org.sonatype.nexus.common.entity;

public final class EntityHelper
{
  private EntityHelper() {
  }

  /**
   * The entity id of the given value.
   */
  public static EntityId id(final String value) {
    return new DetachedEntityId(value);
  }
}
