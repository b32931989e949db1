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

  /**
   * True when the current user may do the action on the path of the repository.
   */
  boolean authorizePath(org.sonatype.nexus.proxy.repository.Repository repository,
                        org.sonatype.nexus.proxy.ResourceStoreRequest request, Action action);
}
