/*
 * Stand-in for the host's repository API: whether a hosted repository takes new and replaced content.
 */
package org.sonatype.nexus.repository.config;

public enum WritePolicy
{
  ALLOW, ALLOW_ONCE, DENY;

  public boolean checkCreateAllowed() {
    return this != DENY;
  }

  public boolean checkUpdateAllowed() {
    return this == ALLOW;
  }
}
