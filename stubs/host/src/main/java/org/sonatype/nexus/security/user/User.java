/*
 * Stand-in for the host's user API: a user of a user source, with its roles (each of a role source).
 */
package org.sonatype.nexus.security.user;

import java.util.HashSet;
import java.util.Set;

import org.sonatype.nexus.security.role.RoleIdentifier;

public class User
{
  private String userId;

  private String firstName;

  private String lastName;

  private String emailAddress;

  private String source;

  private UserStatus status;

  private boolean readOnly;

  private Set<RoleIdentifier> roles = new HashSet<>();

  public String getUserId() {
    return userId;
  }

  public void setUserId(final String userId) {
    this.userId = userId;
  }

  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(final String firstName) {
    this.firstName = firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public void setLastName(final String lastName) {
    this.lastName = lastName;
  }

  public String getEmailAddress() {
    return emailAddress;
  }

  public void setEmailAddress(final String emailAddress) {
    this.emailAddress = emailAddress;
  }

  public String getSource() {
    return source;
  }

  public void setSource(final String source) {
    this.source = source;
  }

  public UserStatus getStatus() {
    return status;
  }

  public void setStatus(final UserStatus status) {
    this.status = status;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public void setReadOnly(final boolean readOnly) {
    this.readOnly = readOnly;
  }

  public Set<RoleIdentifier> getRoles() {
    return roles;
  }

  public void setRoles(final Set<RoleIdentifier> roles) {
    this.roles = roles;
  }

  /**
   * The full name: first and last name.
   */
  public String getName() {
    return java.util.stream.Stream.of(getFirstName(), getLastName()).filter(java.util.Objects::nonNull)
        .collect(java.util.stream.Collectors.joining(" "));
  }
}
