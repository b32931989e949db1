/*
 * Stand-in for the older host's security: what users a search looks for.
 */
package org.sonatype.security.usermanagement;

import java.util.HashSet;
import java.util.Set;

public class UserSearchCriteria
{
  private String userId;

  private Set<String> oneOfRoleIds = new HashSet<>();

  private String source;

  public String getUserId() {
    return userId;
  }

  public void setUserId(final String userId) {
    this.userId = userId;
  }

  /**
   * A user matches when it has at least one of these roles; an empty set matches every user.
   */
  public Set<String> getOneOfRoleIds() {
    return oneOfRoleIds;
  }

  public void setOneOfRoleIds(final Set<String> oneOfRoleIds) {
    this.oneOfRoleIds = oneOfRoleIds;
  }

  public String getSource() {
    return source;
  }

  public void setSource(final String source) {
    this.source = source;
  }
}
