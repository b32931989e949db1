/*
 * Stand-in for the host's security helpers: the id of the user the current thread acts for.
 */
package org.sonatype.nexus.security;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.UnavailableSecurityManagerException;
import org.apache.shiro.subject.Subject;

public final class UserIdHelper
{
  public static final String UNKNOWN = "*UNKNOWN";

  private UserIdHelper() {
  }

  public static String get() {
    try {
      Subject subject = SecurityUtils.getSubject();
      return subject.getPrincipal() != null ? subject.getPrincipal().toString() : UNKNOWN;
    }
    catch (UnavailableSecurityManagerException e) {
      return UNKNOWN;
    }
  }
}
