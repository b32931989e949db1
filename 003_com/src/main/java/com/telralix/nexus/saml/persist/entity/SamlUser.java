/*
 * Describes an external user from SAML with names, email, a status string and role names, and
 * converts itself to the platform User with source SAML.
 */
package com.telralix.nexus.saml.persist.entity;

import java.io.Serializable;
import java.util.Set;
import java.util.stream.Collectors;

import org.sonatype.nexus.security.role.RoleIdentifier;
import org.sonatype.nexus.security.user.User;
import org.sonatype.nexus.security.user.UserStatus;

/**
 * SAML external user entity.
 */
public interface SamlUser
    extends Serializable, Cloneable
{
  String getFirstName();

  String getId();

  String getLastName();

  String getStatus();

  String getEmail();


  void setFirstName(String firstName);

  void setId(String id);

  void setLastName(String lastName);

  void setStatus(String status);

  void setEmail(String email);

  void setRoles(final Set<String> roles);

  boolean isActive();

  Set<String> getRoles();

  default User toUser() {
    User user = new User();
    user.setSource("SAML");
    user.setUserId(getId());
    user.setFirstName(getFirstName());
    user.setLastName(getLastName());
    user.setEmailAddress(getEmail());
    // Enum.valueOf throws IllegalArgumentException for a status that names no UserStatus constant,
    // and NullPointerException for a null status.
    user.setStatus(UserStatus.valueOf(getStatus()));
    // Each role name becomes a RoleIdentifier with source SAML; a null result from getRoles fails
    // here.
    user.setRoles(getRoles().stream()
        .map(role -> new RoleIdentifier("SAML", role))
        .collect(Collectors.toSet()));
    return user;
  }
}
