/*
 * Stand-in for the Crowd client library (no registry serves it): a user as the REST client sends and receives it.
 */
package com.atlassian.crowd.integration.rest.entity;

import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.model.user.User;

public class UserEntity
    implements User
{
  private final String name;

  private final String firstName;

  private final String lastName;

  private final String displayName;

  private final String emailAddress;

  private final PasswordCredential password;

  private final boolean active;

  public UserEntity(
      final String name,
      final String firstName,
      final String lastName,
      final String displayName,
      final String emailAddress,
      final PasswordCredential password,
      final boolean active)
  {
    this.name = name;
    this.firstName = firstName;
    this.lastName = lastName;
    this.displayName = displayName;
    this.emailAddress = emailAddress;
    this.password = password;
    this.active = active;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getFirstName() {
    return firstName;
  }

  @Override
  public String getLastName() {
    return lastName;
  }

  @Override
  public String getDisplayName() {
    return displayName;
  }

  @Override
  public String getEmailAddress() {
    return emailAddress;
  }

  public PasswordCredential getPassword() {
    return password;
  }

  @Override
  public boolean isActive() {
    return active;
  }
}
