/*
 * Stand-in for the host's user API: whether a user may log in.
 */
package org.sonatype.nexus.security.user;

public enum UserStatus
{
  active, locked, disabled, changepassword;

  /**
   * Whether a user of the status may log in.
   */
  public boolean isActive() {
    return this == active;
  }
}
