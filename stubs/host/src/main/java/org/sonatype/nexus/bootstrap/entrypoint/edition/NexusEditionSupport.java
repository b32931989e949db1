/*
 * Stand-in for the host's edition API: base of the edition beans.
 */
package org.sonatype.nexus.bootstrap.entrypoint.edition;

public abstract class NexusEditionSupport
    implements NexusEdition
{
  private final String id;

  private final String name;

  private final String shortName;

  private final int order;

  protected NexusEditionSupport(final String id, final String name, final String shortName, final int order) {
    this.id = id;
    this.name = name;
    this.shortName = shortName;
    this.order = order;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getShortName() {
    return shortName;
  }

  @Override
  public int getOrder() {
    return order;
  }

  @Override
  public String toString() {
    return id;
  }
}
