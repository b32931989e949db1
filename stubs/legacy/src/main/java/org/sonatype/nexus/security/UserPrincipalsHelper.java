/*
 * Stand-in for the older host's security: looks up the user behind a set of principals.
 */
package org.sonatype.nexus.security;

import org.apache.shiro.subject.PrincipalCollection;
import org.sonatype.security.usermanagement.UserNotFoundException;
import org.sonatype.security.usermanagement.UserStatus;

public interface UserPrincipalsHelper
{
  /**
   * The status of the user; throws when the user no longer exists.
   */
  UserStatus getUserStatus(PrincipalCollection principals) throws UserNotFoundException;
}
