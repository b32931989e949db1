/*
 * Stand-in for the older host's security: a user of a user manager (its source), with its roles.
 */
package org.sonatype.security.usermanagement;

import java.util.HashSet;
import java.util.Set;

public class User
{
  private String userId;

  private String firstName;

  private String lastName;

  private String emailAddress;

  private String source;

  private UserStatus status;

  private final Set<RoleIdentifier> roles = new HashSet<>();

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

  public Set<RoleIdentifier> getRoles() {
    return roles;
  }

  public void addRole(final RoleIdentifier role) {
    roles.add(role);
  }

  public void removeRole(final RoleIdentifier role) {
    roles.remove(role);
  }
}
