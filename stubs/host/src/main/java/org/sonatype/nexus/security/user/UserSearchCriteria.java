/*
 * Stand-in for the host's user API: users whose id starts with the given text (all when none is given), of a
 * source if one is given.
 */
package org.sonatype.nexus.security.user;

import javax.annotation.Nullable;

public class UserSearchCriteria
{
  private String userId;

  private String source;

  public UserSearchCriteria() {
  }

  public UserSearchCriteria(@Nullable final String userId) {
    this.userId = userId;
  }

  @Nullable
  public String getUserId() {
    return userId;
  }

  public void setUserId(final String userId) {
    this.userId = userId;
  }

  @Nullable
  public String getSource() {
    return source;
  }

  public void setSource(final String source) {
    this.source = source;
  }

  private Integer limit;

  /**
   * The most users to find, null for no limit.
   */
  @Nullable
  public Integer getLimit() {
    return limit;
  }

  public void setLimit(@Nullable final Integer limit) {
    this.limit = limit;
  }

  private String email;

  /**
   * The email address the user must have, null for any.
   */
  @Nullable
  public String getEmail() {
    return email;
  }

  public void setEmail(final String email) {
    this.email = email;
  }

  public boolean matches(final User user) {
    return (userId == null || user.getUserId().startsWith(userId))
        && (source == null || source.equals(user.getSource()))
        && (email == null || email.equalsIgnoreCase(user.getEmailAddress()));
  }
}
