/*
 * Stand-in for the older host's repository API: a type of repository: its role, the hint of its
 * provider, and the URL prefix its repositories are served under.
 */
package org.sonatype.nexus.proxy.registry;

public class RepositoryTypeDescriptor
{
  private final Class<?> role;

  private final String hint;

  private final String prefix;

  public RepositoryTypeDescriptor(final Class<?> role, final String hint, final String prefix) {
    this.role = role;
    this.hint = hint;
    this.prefix = prefix;
  }

  public Class<?> getRole() {
    return role;
  }

  public String getHint() {
    return hint;
  }

  public String getPrefix() {
    return prefix;
  }
}
