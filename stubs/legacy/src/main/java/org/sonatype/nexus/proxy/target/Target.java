/*
 * Stand-in for the older host's repository API: a repository target, a named set of paths of one
 * content class that privileges grant.
 */
package org.sonatype.nexus.proxy.target;

public class Target
{
  private final String id;

  private final String name;

  public Target(final String id, final String name) {
    this.id = id;
    this.name = name;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }
}
