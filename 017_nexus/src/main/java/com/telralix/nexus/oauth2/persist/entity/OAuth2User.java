/*
 * Mutable record of one user, read and written by OAuth2UserStore and turned by toUser into the
 * server's User model. Its roles are plain names, and toUser qualifies each with the OAuth2
 * source.
 */
package com.telralix.nexus.oauth2.persist.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.sonatype.nexus.security.role.RoleIdentifier;
import org.sonatype.nexus.security.user.User;
import org.sonatype.nexus.security.user.UserStatus;

/**
 * A user known from the identity provider's tokens, with the groups the token gave as roles.
 */
public class OAuth2User
{
  /**
   * Used both as the user's source and as the source of every role identifier, so a user and its
   * roles carry the same source name.
   */
  public static final String SOURCE = "OAuth2";

  private String id;

  private String firstName;

  private String lastName;

  private String email;

  /**
   * Name of a UserStatus constant, or null, which toUser reads as active.
   */
  private String status;

  /**
   * Starts empty so a new user saves with the JSON roles [] and toUser yields no roles.
   */
  private Set<String> roles = new HashSet<>();

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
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

  public String getEmail() {
    return email;
  }

  public void setEmail(final String email) {
    this.email = email;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(final String status) {
    this.status = status;
  }

  public Set<String> getRoles() {
    return roles;
  }

  public void setRoles(final Set<String> roles) {
    this.roles = roles;
  }

  /**
   * The user as the server's user sources show it: read-only, of the OAuth2 source.
   */
  public User toUser() {
    User user = new User();
    user.setUserId(id);
    user.setFirstName(firstName);
    user.setLastName(lastName);
    user.setEmailAddress(email);
    user.setSource(SOURCE);
    // valueOf is case-sensitive and throws IllegalArgumentException for any text that is not a
    // constant name, so "ACTIVE" fails where "active" works.
    user.setStatus(status == null ? UserStatus.active : UserStatus.valueOf(status));
    user.setReadOnly(true);
    // Each role name becomes a RoleIdentifier of source OAuth2; for example, the roles {"dev"}
    // give one identifier (OAuth2, dev). A null roles set fails here with NullPointerException.
    user.setRoles(roles.stream().map(role -> new RoleIdentifier(SOURCE, role)).collect(Collectors.toSet()));
    return user;
  }

  @Override
  public String toString() {
    // Prints only id, status and roles, leaving out names and email.
    return "OAuth2User{id=" + id + ", status=" + status + ", roles=" + roles + '}';
  }
}
