/*
 * Holds the five SAML assertion attribute names of a mapping as plain strings: username, first
 * name, last name, email and groups. convert copies them from a persisted SamlConfiguration's
 * Mapping, and SamlAuditor writes them into audit attributes.
 */
package com.telralix.nexus.saml.events;

import com.telralix.nexus.saml.persist.entity.Mapping;
import com.telralix.nexus.saml.persist.entity.SamlConfiguration;

public class SamlConfigurationDTO {
  /**
   * None of these fields is validated and any may be null; SamlAuditor stores null values in the
   * audit attributes as they are.
   */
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

  /**
   * Copies only the mapping names, so certificates and other configuration stay out of events and
   * audit records; a configuration whose getMapping() returns null makes this throw
   * NullPointerException.
   */
  public static SamlConfigurationDTO convert(SamlConfiguration samlConfiguration) {
    // Each call builds a new DTO, so setting values on it never changes the source entity.
    SamlConfigurationDTO dto = new SamlConfigurationDTO();
    Mapping mapping = samlConfiguration.getMapping();
    dto.setUsernameAttributeName(mapping.getUsernameAttributeName());
    dto.setFirstNameAttributeName(mapping.getFirstNameAttributeName());
    dto.setLastNameAttributeName(mapping.getLastNameAttributeName());
    dto.setEmailAttributeName(mapping.getEmailAttributeName());
    dto.setGroupsAttributeName(mapping.getGroupsAttributeName());
    return dto;
  }
}
