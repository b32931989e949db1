/*
 * Plain holder of five SAML attribute names, one each for username, first name, last name, email
 * and groups. Each is set on its own and may be null, and nothing checks that a name is present or
 * well formed. Two mappings are equal exactly when all five names are equal, with null matching
 * null, and hashCode hashes the same five fields so that contract holds.
 */
package com.telralix.nexus.saml.persist.entity;

import java.util.Objects;

/**
 * Names of the SAML assertion attributes a user's values are read from; stored as JSON with the configuration.
 * A name may be the attribute's own name or its friendly name in the identity provider's metadata.
 */
public class Mapping
{
  private String usernameAttributeName;

  private String firstNameAttributeName;

  private String lastNameAttributeName;

  private String emailAttributeName;

  private String groupsAttributeName;

  public String getUsernameAttributeName() {
    return usernameAttributeName;
  }

  public void setUsernameAttributeName(final String usernameAttributeName) {
    this.usernameAttributeName = usernameAttributeName;
  }

  public String getFirstNameAttributeName() {
    return firstNameAttributeName;
  }

  public void setFirstNameAttributeName(final String firstNameAttributeName) {
    this.firstNameAttributeName = firstNameAttributeName;
  }

  public String getLastNameAttributeName() {
    return lastNameAttributeName;
  }

  public void setLastNameAttributeName(final String lastNameAttributeName) {
    this.lastNameAttributeName = lastNameAttributeName;
  }

  public String getEmailAttributeName() {
    return emailAttributeName;
  }

  public void setEmailAttributeName(final String emailAttributeName) {
    this.emailAttributeName = emailAttributeName;
  }

  public String getGroupsAttributeName() {
    return groupsAttributeName;
  }

  public void setGroupsAttributeName(final String groupsAttributeName) {
    this.groupsAttributeName = groupsAttributeName;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    // Requires the exact runtime class, so an instance of a subclass never equals a plain Mapping,
    // even when it holds the same names.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Mapping that = (Mapping) o;
    return Objects.equals(usernameAttributeName, that.usernameAttributeName) &&
        Objects.equals(firstNameAttributeName, that.firstNameAttributeName) &&
        Objects.equals(lastNameAttributeName, that.lastNameAttributeName) &&
        Objects.equals(emailAttributeName, that.emailAttributeName) &&
        Objects.equals(groupsAttributeName, that.groupsAttributeName);
  }

  @Override
  public int hashCode() {
    // A field added to or removed from equals must change here too, or equal mappings could hash
    // differently in sets and maps.
    return Objects.hash(usernameAttributeName, firstNameAttributeName, lastNameAttributeName, emailAttributeName,
        groupsAttributeName);
  }
}
