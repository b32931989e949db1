/*
 * Stand-in for the older host's security model: a role, made of privileges and other roles (by id).
 */
package org.sonatype.security.model;

import java.util.ArrayList;
import java.util.List;

public class CRole
{
  private final List<String> privileges = new ArrayList<>();

  private final List<String> roles = new ArrayList<>();

  public List<String> getPrivileges() {
    return privileges;
  }

  public List<String> getRoles() {
    return roles;
  }
}
