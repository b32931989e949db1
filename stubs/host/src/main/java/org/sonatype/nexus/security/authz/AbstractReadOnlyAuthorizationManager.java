/*
 * Stand-in for the host's authorization API: a role source whose roles and privileges cannot be changed.
 */
package org.sonatype.nexus.security.authz;

public abstract class AbstractReadOnlyAuthorizationManager
    implements AuthorizationManager
{
  @Override
  public boolean supportsWrite() {
    return false;
  }
}
