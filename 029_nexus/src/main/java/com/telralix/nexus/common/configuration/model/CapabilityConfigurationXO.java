/*
 * Holds one capability's enabled flag, notes, string properties and type for export and import,
 * rewriting the values of the password, applicationPassword and secret properties through
 * AttributeSecretsHelper. from reads everything from the reference's context, copies the
 * properties, and swaps each secret value for what getEncryptedFromSecret returns. toConfiguration
 * copies the properties again and swaps each value for the ID of the Secret that
 * getSecretFromEncrypted produces. Both directions work on a fresh HashMap, so the source map is
 * left as it was.
 */
package com.telralix.nexus.common.configuration.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.sonatype.nexus.capability.CapabilityReference;
import org.sonatype.nexus.crypto.secrets.Secret;
import org.sonatype.nexus.internal.capability.storage.CapabilityStorageItem;
import org.sonatype.nexus.internal.capability.storage.CapabilityStorageItemData;

/**
 * Used to import/export {@link CapabilityStorageItemData} entities.
 */
public class CapabilityConfigurationXO {
  // property keys whose values are treated as secrets
  public static final String PASSWORD = "password";
  public static final String APPLICATION_PASSWORD = "applicationPassword";
  /**
   * SECRET is private while the other two keys are public, but all three are handled the same way
   * in both directions.
   */
  private static final String SECRET = "secret";

  private boolean enabled;
  private String notes;
  private Map<String, String> properties;
  private String type;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(final boolean enabled) {
    this.enabled = enabled;
  }

  public String getNotes() {
    return notes;
  }

  public void setNotes(final String notes) {
    this.notes = notes;
  }

  public Map<String, String> getProperties() {
    return properties;
  }

  public void setProperties(final Map<String, String> properties) {
    this.properties = properties;
  }

  public String getType() {
    return type;
  }

  public void setType(final String type) {
    this.type = type;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CapabilityConfigurationXO that = (CapabilityConfigurationXO) o;
    return isEnabled() == that.isEnabled() &&
        Objects.equals(getNotes(), that.getNotes()) &&
        Objects.equals(getProperties(), that.getProperties()) &&
        Objects.equals(getType(), that.getType());
  }

  @Override
  public int hashCode() {
    return Objects.hash(isEnabled(), getNotes(), getProperties(), getType());
  }

  public CapabilityStorageItem toConfiguration(AttributeSecretsHelper attributeSecretsHelper) {
    CapabilityStorageItem configuration = new CapabilityStorageItemData();
    configuration.setEnabled(isEnabled());
    configuration.setNotes(getNotes());
    // copy properties, so we don't mutate this class, taking into account what might come back as immutable as
    // a result of de-serialization
    Map<String, String> properties = getProperties();
    // Null properties stay null instead of becoming an empty map.
    configuration.setProperties(properties != null
        ? importSecrets(new HashMap<>(properties), attributeSecretsHelper) : null);
    configuration.setType(getType());
    return configuration;
  }

  private static Map<String, String> importSecrets(
      Map<String, String> properties,
      AttributeSecretsHelper attributeSecretsHelper)
  {
    if (properties == null) {
      return null;
    }

    maybeImportCapabilitySecret(PASSWORD, properties, attributeSecretsHelper);
    maybeImportCapabilitySecret(APPLICATION_PASSWORD, properties, attributeSecretsHelper);
    maybeImportCapabilitySecret(SECRET, properties, attributeSecretsHelper);
    return properties;
  }

  private static void maybeImportCapabilitySecret(
      final String key,
      final Map<String, String> properties,
      AttributeSecretsHelper attributeSecretsHelper)
  {
    // computeIfPresent runs the lambda only when the key maps to a non-null value, and removes the
    // key when the lambda returns null: {"password": "enc"} becomes {"password": <that Secret's
    // ID>} if the helper returns a Secret, or loses the "password" entry if it returns null.
    properties.computeIfPresent(key, (k, passwordSecretId) -> {
      Secret secret = attributeSecretsHelper.getSecretFromEncrypted(passwordSecretId, "capability");
      return secret != null ? secret.getId() : null;
    });
  }

  public static CapabilityConfigurationXO from(
      CapabilityReference capabilityReference,
      AttributeSecretsHelper attributeSecretsHelper)
  {
    if (capabilityReference == null) {
      return null;
    }

    CapabilityConfigurationXO xo = new CapabilityConfigurationXO();
    xo.setEnabled(capabilityReference.context().isEnabled());
    xo.setNotes(capabilityReference.context().notes());
    Map<String, String> properties = capabilityReference.context().properties();
    // The properties are copied into a new HashMap before export so the reference context's map is
    // not changed; null properties stay null.
    xo.setProperties(properties != null ? exportSecrets(new HashMap<>(properties), attributeSecretsHelper) : null);
    // The type is kept as its toString() form, which toConfiguration later sets back unchanged as
    // the type string.
    xo.setType(capabilityReference.context().type().toString());
    return xo;
  }

  private static Map<String, String> exportSecrets(
      Map<String, String> properties,
      AttributeSecretsHelper attributeSecretsHelper)
  {
    if (properties == null) {
      return null;
    }

    maybeExportCapabilitySecrets(PASSWORD, properties, attributeSecretsHelper);
    maybeExportCapabilitySecrets(APPLICATION_PASSWORD, properties, attributeSecretsHelper);
    maybeExportCapabilitySecrets(SECRET, properties, attributeSecretsHelper);
    return properties;
  }

  private static void maybeExportCapabilitySecrets(
      final String key,
      final Map<String, String> properties,
      final AttributeSecretsHelper attributeSecretsHelper)
  {
    // The computeIfPresent rules are the same as on import: absent or null-valued keys are
    // skipped, and a null result from getEncryptedFromSecret removes the key.
    properties.computeIfPresent(key, (k, passwordSecretId) ->
        attributeSecretsHelper.getEncryptedFromSecret(passwordSecretId));
  }
}
