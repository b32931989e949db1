package com.telralix.nexus.usertoken.plugin.internal;

import org.apache.shiro.subject.PrincipalCollection;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Helps resolving user name.
 *
 */
public class UserNameHelper
{
  /**
   * Get user name from an external principal.
   */
  public static String get(final PrincipalCollection principals) {
    // A null collection fails fast with NullPointerException before the primary principal is read.
    checkNotNull(principals);
    // NOTE: This may cause a problem if a provider provides something other than a string
    // TODO: Where should we gather the username from?  Isn't there a better way?
    return principals.getPrimaryPrincipal().toString();
  }
}
