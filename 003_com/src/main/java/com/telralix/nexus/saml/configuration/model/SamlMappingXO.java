/*
 * Holds the five attribute names that say where a user's email, first name, groups, last name and
 * username are found, in a form that moves between the persisted Mapping entity and configuration
 * export. from copies a Mapping into a new instance, and toConfiguration copies the fields back
 * into a new Mapping, so a round trip keeps every value, nulls included. equals and hashCode
 * compare the same five fields.
 */
package com.telralix.nexus.saml.configuration.model;

import com.telralix.nexus.saml.persist.entity.Mapping;

import java.util.Objects;

import javax.annotation.Nullable;

public class SamlMappingXO
{
  private String emailAttributeName;

  private String firstNameAttributeName;

  private String groupsAttributeName;

  private String lastNameAttributeName;

  private String usernameAttributeName;

  public String getEmailAttributeName() {
    return emailAttributeName;
  }

  public void setEmailAttributeName(String emailAttributeName) {
    this.emailAttributeName = emailAttributeName;
  }

  public String getFirstNameAttributeName() {
    return firstNameAttributeName;
  }

  public void setFirstNameAttributeName(String firstNameAttributeName) {
    this.firstNameAttributeName = firstNameAttributeName;
  }

  public String getGroupsAttributeName() {
    return groupsAttributeName;
  }

  public void setGroupsAttributeName(String groupsAttributeName) {
    this.groupsAttributeName = groupsAttributeName;
  }

  public String getLastNameAttributeName() {
    return lastNameAttributeName;
  }

  public void setLastNameAttributeName(String lastNameAttributeName) {
    this.lastNameAttributeName = lastNameAttributeName;
  }

  public String getUsernameAttributeName() {
    return usernameAttributeName;
  }

  public void setUsernameAttributeName(String usernameAttributeName) {
    this.usernameAttributeName = usernameAttributeName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // getClass is used rather than instanceof, so a subclass instance never equals a plain
    // SamlMappingXO, even with the same five names.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SamlMappingXO that = (SamlMappingXO) o;
    // Objects.equals treats two nulls as equal, so two instances with every name unset are equal.
    return Objects.equals(getEmailAttributeName(), that.getEmailAttributeName()) &&
      Objects.equals(getFirstNameAttributeName(), that.getFirstNameAttributeName()) &&
      Objects.equals(getGroupsAttributeName(), that.getGroupsAttributeName()) &&
      Objects.equals(getLastNameAttributeName(), that.getLastNameAttributeName()) &&
      Objects.equals(getUsernameAttributeName(), that.getUsernameAttributeName());
  }

  @Override
  public int hashCode() {
    // Built from the same five values that equals compares, so equal instances give equal hash
    // codes.
    return Objects.hash(getEmailAttributeName(), getFirstNameAttributeName(), getGroupsAttributeName(),
      getLastNameAttributeName(), getUsernameAttributeName());
  }

  /**
   * Each call makes a new Mapping, and fields left null here stay null in the entity.
   */
  public Mapping toConfiguration() {
    Mapping mapping = new Mapping();
    mapping.setEmailAttributeName(emailAttributeName);
    mapping.setFirstNameAttributeName(firstNameAttributeName);
    mapping.setGroupsAttributeName(groupsAttributeName);
    mapping.setLastNameAttributeName(lastNameAttributeName);
    mapping.setUsernameAttributeName(usernameAttributeName);
    return mapping;
  }

  public static SamlMappingXO from(@Nullable Mapping mapping) {
    // A missing mapping yields null rather than an empty object, so callers must check the result.
    if (mapping == null) {
      return null;
    }
    
    SamlMappingXO xo = new SamlMappingXO();
    xo.setEmailAttributeName(mapping.getEmailAttributeName());
    xo.setFirstNameAttributeName(mapping.getFirstNameAttributeName());
    xo.setGroupsAttributeName(mapping.getGroupsAttributeName());
    xo.setLastNameAttributeName(mapping.getLastNameAttributeName());
    xo.setUsernameAttributeName(mapping.getUsernameAttributeName());
    return xo;
  }
}
