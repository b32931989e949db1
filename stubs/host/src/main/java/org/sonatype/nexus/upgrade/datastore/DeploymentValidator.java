/*
 * Stand-in for the host's database upgrade: a check the upgrade manager runs at start, refusing a deployment the
 * database cannot be shared with.
 */
package org.sonatype.nexus.upgrade.datastore;

public interface DeploymentValidator
{
  /**
   * @throws IllegalStateException when the deployment is refused
   */
  void validate();
}
