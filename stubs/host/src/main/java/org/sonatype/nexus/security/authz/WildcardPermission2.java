/*
 * Stand-in for the host's permissions: a wildcard permission ("domain:action:..." parts).
 */
package org.sonatype.nexus.security.authz;

import org.apache.shiro.authz.permission.WildcardPermission;

public class WildcardPermission2
    extends WildcardPermission
{
  public WildcardPermission2(final String permission) {
    super(permission);
  }
}
