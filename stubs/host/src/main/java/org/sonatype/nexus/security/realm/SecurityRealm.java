/*
 * Stand-in for the host's realm API: a realm the server knows, by id and name.
 */
package org.sonatype.nexus.security.realm;

public class SecurityRealm
{
  private final String id;

  private final String name;

  public SecurityRealm(final String id, final String name) {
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
