/*
 * Stand-in for the older host's security: whether a user may sign in.
 */
package org.sonatype.security.usermanagement;

public enum UserStatus
{
  active, disabled
}
