/*
 * Stand-in for the host's content-restricted login token: a user name and password presented for repository
 * content, which the user token realm accepts only while user tokens protect content.
 */
package org.sonatype.nexus.security.filter.authc;

import org.apache.shiro.authc.UsernamePasswordToken;

public class NexusContentRestrictedToken
    extends UsernamePasswordToken
{
  public NexusContentRestrictedToken(final String username, final char[] password) {
    super(username, password);
  }
}
