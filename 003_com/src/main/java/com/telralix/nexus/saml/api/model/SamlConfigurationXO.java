/*
 * Carries SAML settings across the REST API and converts them to and from the persisted
 * SamlConfiguration entity. The nine fields hold the request or response body. Validation
 * annotations mark the identity-provider metadata and the username attribute as non-blank, and
 * check the entity id as a URI string. The two static converters work in opposite directions: one
 * copies a request onto an existing entity, and the other builds a fresh transfer object from an
 * entity, flattening its Mapping into the five attribute-name fields.
 */
package com.telralix.nexus.saml.api.model;

import com.telralix.nexus.saml.persist.entity.Mapping;
import com.telralix.nexus.saml.persist.entity.SamlConfiguration;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;

import org.sonatype.nexus.validation.constraint.UriString;

/**
 * XO for SAML configuration.
 */
public class SamlConfigurationXO {

  /**
   * Optional: when it is left null, toSamlConfiguration keeps the entity id already stored on the
   * target configuration.
   */
  @UriString
  @ApiModelProperty(value = "SAML Service Provider's unique identifying URI", required = false)
  private String entityId;

  @NotBlank
  @ApiModelProperty(value = "SAML Identity Provider Metadata XML", required = true)
  private String idpMetadata;

  @NotBlank
  @ApiModelProperty(value = "SAML attribute name for the username", required = true)
  private String usernameAttribute;

  @ApiModelProperty("SAML attribute name for the first name")
  private String firstNameAttribute;

  @ApiModelProperty("SAML attribute name for the last name")
  private String lastNameAttribute;

  @ApiModelProperty("SAML attribute name for email")
  private String emailAttribute;

  @ApiModelProperty("SAML attribute name for groups which maps the Identity Provider groups to a Nexus Repository Manager role")
  private String groupsAttribute;

  /**
   * Boxed, so null is possible, and the converters pass a null through to the entity unchanged
   * rather than defaulting it.
   */
  @ApiModelProperty("Validate signatures on responses from Identity Provider")
  private Boolean validateResponseSignature;

  @ApiModelProperty("Validate signatures on assertions from Identity Provider")
  private Boolean validateAssertionSignature;

  public String getEntityId() {
    return entityId;
  }

  public void setEntityId(final String entityId) {
    this.entityId = entityId;
  }

  public String getIdpMetadata() {
    return idpMetadata;
  }

  public void setIdpMetadata(final String idpMetadata) {
    this.idpMetadata = idpMetadata;
  }

  public String getUsernameAttribute() {
    return usernameAttribute;
  }

  public void setUsernameAttribute(final String usernameAttribute) {
    this.usernameAttribute = usernameAttribute;
  }

  public String getFirstNameAttribute() {
    return firstNameAttribute;
  }

  public void setFirstNameAttribute(final String firstNameAttribute) {
    this.firstNameAttribute = firstNameAttribute;
  }

  public String getLastNameAttribute() {
    return lastNameAttribute;
  }

  public void setLastNameAttribute(final String lastNameAttribute) {
    this.lastNameAttribute = lastNameAttribute;
  }

  public String getEmailAttribute() {
    return emailAttribute;
  }

  public void setEmailAttribute(final String emailAttribute) {
    this.emailAttribute = emailAttribute;
  }

  public String getGroupsAttribute() {
    return groupsAttribute;
  }

  public void setGroupsAttribute(final String groupsAttribute) {
    this.groupsAttribute = groupsAttribute;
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

  /**
   * Updates the given configuration in place and returns that same instance. Only the entity id is
   * guarded. Every other field, including both signature flags, is overwritten even when the
   * request value is null. The previous Mapping is discarded and replaced with a new one built
   * only from this request, so an attribute omitted here (for example a null groups attribute)
   * ends up null in the stored mapping.
   */
  public static SamlConfiguration toSamlConfiguration(final SamlConfigurationXO configurationXO, final SamlConfiguration configuration) {
    if (configurationXO.getEntityId() != null) {
      configuration.setEntityId(configurationXO.getEntityId());
    }
    // Metadata is copied as-is; its non-blank rule comes from the validation annotation on this
    // object, not from this method.
    configuration.setIdpMetadata(configurationXO.getIdpMetadata());
    configuration.setValidateResponseSignature(configurationXO.getValidateResponseSignature());
    configuration.setValidateAssertionSignature(configurationXO.getValidateAssertionSignature());

    Mapping mapping = new Mapping();
    mapping.setUsernameAttributeName(configurationXO.getUsernameAttribute());
    mapping.setEmailAttributeName(configurationXO.getEmailAttribute());
    mapping.setFirstNameAttributeName(configurationXO.getFirstNameAttribute());
    mapping.setLastNameAttributeName(configurationXO.getLastNameAttribute());
    mapping.setGroupsAttributeName(configurationXO.getGroupsAttribute());

    configuration.setMapping(mapping);

    return configuration;
  }

  /**
   * Builds a new transfer object and does not modify the entity. It reads the mapping
   * unconditionally, so the configuration must already carry a Mapping; a null one makes the
   * attribute reads below throw NullPointerException.
   */
  public static SamlConfigurationXO toSamlConfigurationXO(final SamlConfiguration configuration) {
    SamlConfigurationXO configurationXO = new SamlConfigurationXO();

    configurationXO.setEntityId(configuration.getEntityId());
    configurationXO.setIdpMetadata(configuration.getIdpMetadata());
    configurationXO.setValidateResponseSignature(configuration.getValidateResponseSignature());
    configurationXO.setValidateAssertionSignature(configuration.getValidateAssertionSignature());

    Mapping mapping = configuration.getMapping();
    configurationXO.setUsernameAttribute(mapping.getUsernameAttributeName());
    configurationXO.setEmailAttribute(mapping.getEmailAttributeName());
    configurationXO.setFirstNameAttribute(mapping.getFirstNameAttributeName());
    configurationXO.setLastNameAttribute(mapping.getLastNameAttributeName());
    configurationXO.setGroupsAttribute(mapping.getGroupsAttributeName());

    return configurationXO;
  }
}
