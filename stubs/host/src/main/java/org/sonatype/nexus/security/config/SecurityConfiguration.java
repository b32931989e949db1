/*
 * Stand-in for the host's security configuration: the users of the default realm and their role mappings.
 */
package org.sonatype.nexus.security.config;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public interface SecurityConfiguration
{
  String DEFAULT_SOURCE = "default";

  List<CUser> getUsers();

  @Nullable
  CUser getUser(String id);

  void addUser(CUser user, Set<String> roles);

  @Nullable
  CUserRoleMapping getUserRoleMapping(String userId, String source);

  /**
   * Drops the roles given to the user of the source; whether it had any.
   */
  boolean removeUserRoleMapping(String userId, String source);
}
