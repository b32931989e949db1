/*
 * Carries SAML settings between the REST layer and the SamlConfiguration entity.
 * fromSamlConfiguration copies an entity into a new object, turning null strings into empty ones.
 * toSamlConfiguration writes the object's values into a given entity, replaces its whole attribute
 * Mapping and returns that same entity. Field initializers supply defaults for properties missing
 * from a request body. The two signature flags stay nullable Booleans so that "not set" survives
 * the round trip and can later be resolved from the IdP metadata's keys.
 */
package com.telralix.nexus.saml.internal.rest;

import com.telralix.nexus.saml.persist.entity.Mapping;
import com.telralix.nexus.saml.persist.entity.SamlConfiguration;

import javax.validation.constraints.NotBlank;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.validation.constraint.UriString;

public class SamlConfigurationXO
{
  /**
   * Empty-string defaults make absent JSON properties read as "" rather than null.
   */
  private String idpMetadata = "";

  @UriString
  private String entityIdUri = "";

  /**
   * The username attribute must be non-blank; a request omitting it keeps the default "username".
   */
  @NotBlank
  private String usernameAttr = "username";

  private String firstNameAttr = "";

  private String lastNameAttr = "";

  private String emailAttr = "";

  private String roleAttr = "";

  /**
   * null means "not set"; SamlMetadataTool.validate then derives the effective value from whether
   * the metadata has a verification key.
   */
  private Boolean validateResponseSignature;

  private Boolean validateAssertionSignature;

  public static SamlConfigurationXO fromSamlConfiguration(final SamlConfiguration samlConfiguration) {
    SamlConfigurationXO samlConfigurationXO = new SamlConfigurationXO();
    // A null configuration yields an object holding only the field defaults, including
    // usernameAttr "username".
    if (samlConfiguration != null) {
      samlConfigurationXO.setIdpMetadata(StringUtils.defaultString(samlConfiguration.getIdpMetadata()));
      samlConfigurationXO.setEntityIdUri(StringUtils.defaultString(samlConfiguration.getEntityId()));
      // getMapping() is called for each attribute without a null check, so a non-null
      // configuration needs a mapping; a null username becomes "" here, not the "username"
      // default.
      samlConfigurationXO.setUsernameAttr(
          StringUtils.defaultString(samlConfiguration.getMapping().getUsernameAttributeName()));
      samlConfigurationXO.setFirstNameAttr(
          StringUtils.defaultString(samlConfiguration.getMapping().getFirstNameAttributeName()));
      samlConfigurationXO.setLastNameAttr(
          StringUtils.defaultString(samlConfiguration.getMapping().getLastNameAttributeName()));
      samlConfigurationXO.setEmailAttr(
          StringUtils.defaultString(samlConfiguration.getMapping().getEmailAttributeName()));
      samlConfigurationXO.setRoleAttr(
          StringUtils.defaultString(samlConfiguration.getMapping().getGroupsAttributeName()));
      // The flags are copied as they are, so null stays null rather than becoming false.
      samlConfigurationXO.setValidateAssertionSignature(samlConfiguration.getValidateAssertionSignature());
      samlConfigurationXO.setValidateResponseSignature(samlConfiguration.getValidateResponseSignature());
    }
    return samlConfigurationXO;
  }

  public static SamlConfiguration toSamlConfiguration(final SamlConfigurationXO samlConfigurationXO,
                                                      final SamlConfiguration samlConfiguration) {
    // Values are copied without defaulting, so nulls pass through to the entity, which is mutated
    // and returned rather than copied.
    samlConfiguration.setIdpMetadata(samlConfigurationXO.getIdpMetadata());
    samlConfiguration.setEntityId(samlConfigurationXO.getEntityIdUri());
    samlConfiguration.setValidateAssertionSignature(samlConfigurationXO.getValidateAssertionSignature());
    samlConfiguration.setValidateResponseSignature(samlConfigurationXO.getValidateResponseSignature());
    // A new Mapping replaces the entity's mapping instead of editing it, so its contents come only
    // from these five attributes; roleAttr is stored as the groups attribute name.
    Mapping mapping = new Mapping();
    mapping.setUsernameAttributeName(samlConfigurationXO.getUsernameAttr());
    mapping.setFirstNameAttributeName(samlConfigurationXO.getFirstNameAttr());
    mapping.setLastNameAttributeName(samlConfigurationXO.getLastNameAttr());
    mapping.setEmailAttributeName(samlConfigurationXO.getEmailAttr());
    mapping.setGroupsAttributeName(samlConfigurationXO.getRoleAttr());
    samlConfiguration.setMapping(mapping);
    return samlConfiguration;
  }

  public String getIdpMetadata() {
    return idpMetadata;
  }

  public void setIdpMetadata(String idpMetadata) {
    this.idpMetadata = idpMetadata;
  }

  public String getEntityIdUri() {
    return entityIdUri;
  }

  public void setEntityIdUri(String entityIdUri) {
    this.entityIdUri = entityIdUri;
  }

  public String getUsernameAttr() {
    return usernameAttr;
  }

  public void setUsernameAttr(String usernameAttr) {
    this.usernameAttr = usernameAttr;
  }

  public String getFirstNameAttr() {
    return firstNameAttr;
  }

  public void setFirstNameAttr(String firstNameAttr) {
    this.firstNameAttr = firstNameAttr;
  }

  public String getLastNameAttr() {
    return lastNameAttr;
  }

  public void setLastNameAttr(String lastNameAttr) {
    this.lastNameAttr = lastNameAttr;
  }

  public String getEmailAttr() {
    return emailAttr;
  }

  public void setEmailAttr(String emailAttr) {
    this.emailAttr = emailAttr;
  }

  public String getRoleAttr() {
    return roleAttr;
  }

  public void setRoleAttr(String roleAttr) {
    this.roleAttr = roleAttr;
  }

  public Boolean getValidateResponseSignature() {
    return validateResponseSignature;
  }

  public void setValidateResponseSignature(final Boolean validateResponseSignature) {
    this.validateResponseSignature = validateResponseSignature;
  }

  public Boolean getValidateAssertionSignature() {
    return validateAssertionSignature;
  }

  public void setValidateAssertionSignature(final Boolean validateAssertionSignature) {
    this.validateAssertionSignature = validateAssertionSignature;
  }
}
