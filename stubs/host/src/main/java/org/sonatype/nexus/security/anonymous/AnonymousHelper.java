/*
 * Stand-in for the host's anonymous helper: the authentication realms of the user sources.
 */
package org.sonatype.nexus.security.anonymous;

import java.util.List;
import java.util.Objects;

import org.sonatype.nexus.security.user.UserManager;

public final class AnonymousHelper
{
  private AnonymousHelper() {
  }

  /**
   * Whether the subject is the anonymous user (or no user at all).
   */
  public static boolean isAnonymous(@javax.annotation.Nullable final org.apache.shiro.subject.Subject subject) {
    return subject == null || subject.getPrincipal() == null || "anonymous".equals(subject.getPrincipal().toString());
  }

  public static List<String> getAuthenticationRealms(final List<UserManager> userManagers) {
    return userManagers.stream().map(UserManager::getAuthenticationRealmName).filter(Objects::nonNull).distinct()
        .toList();
  }
}
