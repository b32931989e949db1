/*
 * Carries one SAML user between the instance configuration and the persisted SamlUser.
 * toConfiguration builds a SamlUserData from the six fields, and from fills a new instance from a
 * SamlUser. equals and hashCode both use all six fields, roles included, so two instances holding
 * the same roles in any order compare equal.
 */
package com.telralix.nexus.saml.configuration.model;

import com.telralix.nexus.saml.persist.entity.SamlUser;
import com.telralix.nexus.saml.persist.internal.SamlUserData;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Transfer form of one SAML user in the instance configuration; field for field the {@link SamlUser}.
 */
public class SamlUserConfigurationXO
{
  private String id;

  private String firstName;

  private String lastName;

  private String email;

  private String status;

  /**
   * Starts as an empty set, so a new instance has no roles rather than null. setRoles can still
   * replace it with null.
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
   * The roles set is handed over as it is, without a copy, unlike from, which copies.
   */
  public SamlUser toConfiguration() {
    SamlUser samlUser = new SamlUserData();
    samlUser.setId(id);
    samlUser.setFirstName(firstName);
    samlUser.setLastName(lastName);
    samlUser.setEmail(email);
    samlUser.setStatus(status);
    samlUser.setRoles(roles);
    return samlUser;
  }

  /**
   * The roles are copied into a new HashSet, so changing this instance's roles does not touch the
   * set inside samlUser. A null getRoles() result makes the HashSet constructor throw
   * NullPointerException.
   */
  public static SamlUserConfigurationXO from(final SamlUser samlUser) {
    SamlUserConfigurationXO xo = new SamlUserConfigurationXO();
    xo.setId(samlUser.getId());
    xo.setFirstName(samlUser.getFirstName());
    xo.setLastName(samlUser.getLastName());
    xo.setEmail(samlUser.getEmail());
    xo.setStatus(samlUser.getStatus());
    xo.setRoles(new HashSet<>(samlUser.getRoles()));
    return xo;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    // Compares exact classes, so an instance of a subclass never equals an instance of this class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SamlUserConfigurationXO that = (SamlUserConfigurationXO) o;
    return Objects.equals(id, that.id) && Objects.equals(firstName, that.firstName) &&
        Objects.equals(lastName, that.lastName) && Objects.equals(email, that.email) &&
        Objects.equals(status, that.status) && Objects.equals(roles, that.roles);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields equals compares, so equal instances always have equal hashes.
    return Objects.hash(id, firstName, lastName, email, status, roles);
  }
}
