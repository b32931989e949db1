/*
 * Stand-in for the host's principals helper: the status of the user of principals.
 */
package org.sonatype.nexus.security;

import org.apache.shiro.subject.PrincipalCollection;
import org.sonatype.nexus.security.user.UserNotFoundException;
import org.sonatype.nexus.security.user.UserStatus;
import org.springframework.stereotype.Component;

@Component
public class UserPrincipalsHelper
{
  private final SecuritySystem securitySystem;

  public UserPrincipalsHelper(final SecuritySystem securitySystem) {
    this.securitySystem = securitySystem;
  }

  /**
   * @throws UserNotFoundException when no user source knows the user
   */
  public UserStatus getUserStatus(final PrincipalCollection principals) throws UserNotFoundException {
    return securitySystem.getUser(principals.getPrimaryPrincipal().toString()).getStatus();
  }
}
