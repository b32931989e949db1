/*
 * Returns the text of the collection's primary principal; a null collection fails at once with
 * NullPointerException from checkNotNull.
 */
package com.telralix.nexus.usertoken.plugin.internal;

import org.apache.shiro.subject.PrincipalCollection;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The user name of principals: their primary principal.
 */
public final class UserNameHelper
{
  private UserNameHelper() {
  }

  public static String get(final PrincipalCollection principals) {
    return checkNotNull(principals).getPrimaryPrincipal().toString();
  }
}
