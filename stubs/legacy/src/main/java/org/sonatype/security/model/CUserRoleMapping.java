/*
 * Stand-in for the older host's security model: the role ids of a user.
 */
package org.sonatype.security.model;

import java.util.ArrayList;
import java.util.List;

public class CUserRoleMapping
{
  private final List<String> roles = new ArrayList<>();

  public List<String> getRoles() {
    return roles;
  }
}
