/*
 * Plain mutable user record behind the SamlUser interface. Fields are stored and returned as
 * given, except two: roles, which is never null after construction or setRoles, and status, which
 * isActive compares by name.
 */
package com.telralix.nexus.saml.persist.internal;

import com.telralix.nexus.saml.persist.entity.SamlUser;

import java.util.HashSet;
import java.util.Set;

import org.sonatype.nexus.security.user.UserStatus;

/**
 * {@link SamlUser} row of the saml_user table; its roles are stored as JSON.
 */
public class SamlUserData
    implements SamlUser
{
  private String id;

  private String firstName;

  private String lastName;

  private String email;

  private String status;

  private Set<String> roles = new HashSet<>();

  @Override
  public String getId() {
    return id;
  }

  @Override
  public void setId(final String id) {
    this.id = id;
  }

  @Override
  public String getFirstName() {
    return firstName;
  }

  @Override
  public void setFirstName(final String firstName) {
    this.firstName = firstName;
  }

  @Override
  public String getLastName() {
    return lastName;
  }

  @Override
  public void setLastName(final String lastName) {
    this.lastName = lastName;
  }

  @Override
  public String getEmail() {
    return email;
  }

  @Override
  public void setEmail(final String email) {
    this.email = email;
  }

  @Override
  public String getStatus() {
    return status;
  }

  @Override
  public void setStatus(final String status) {
    this.status = status;
  }

  @Override
  public Set<String> getRoles() {
    // Returns the held set itself, so a caller's changes to it alter this record.
    return roles;
  }

  @Override
  public void setRoles(final Set<String> roles) {
    // Copies the given set so later changes by the caller do not reach this record; null becomes
    // an empty set.
    this.roles = roles != null ? new HashSet<>(roles) : new HashSet<>();
  }

  @Override
  public boolean isActive() {
    // Case-sensitive match on the enum constant's name; a null or differently cased status counts
    // as not active.
    return UserStatus.active.name().equals(status);
  }

  @Override
  public String toString() {
    return "SamlUserData{id=" + id + ", status=" + status + ", roles=" + roles + '}';
  }
}
