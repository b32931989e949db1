/*
 * Stand-in for the older host's repository API: checks the current subject's permissions.
 */
package org.sonatype.nexus.proxy.access;

public interface NexusItemAuthorizer
{

  /**
   * Whether the current subject has the permission.
   */
  boolean authorizePermission(String permission);
}
