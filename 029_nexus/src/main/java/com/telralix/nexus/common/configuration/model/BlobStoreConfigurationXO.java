/*
 * Carries one blob store's name, type and nested attribute groups for import and export, rewriting
 * secret-bearing attributes on the way. On export, from runs the S3, Azure and Google Cloud export
 * steps on the map that the helper's deepCopy returns. On import, toConfiguration runs the
 * matching import steps, then replaces every Secret value left in any group with its ID before
 * building a BlobStoreConfigurationData. Each cloud step looks up its own group by key and does
 * nothing when that group is absent, so groups under other keys are not touched by the secret
 * steps.
 */
package com.telralix.nexus.common.configuration.model;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.sonatype.nexus.blobstore.api.BlobStoreConfiguration;
import org.sonatype.nexus.crypto.secrets.Secret;
import org.sonatype.nexus.repository.internal.blobstore.BlobStoreConfigurationData;

/**
 * Used to import/export {@link BlobStoreConfigurationData} entries.
 */
public class BlobStoreConfigurationXO {
  /**
   * S3, AZURE_CLOUD_STORAGE and GOOGLE_CLOUD_STORAGE are outer group keys; the other constants are
   * keys inside those groups whose values go through the helper's secret calls.
   */
  private static final String S3 = "s3";
  private static final String SECRET_ACCESS_KEY = "secretAccessKey";
  private static final String SESSION_TOKEN = "sessionToken";
  private static final String AZURE_CLOUD_STORAGE = "azure cloud storage";
  private static final String ACCOUNT_KEY = "accountKey";
  private static final String GOOGLE_CLOUD_STORAGE = "google cloud storage";
  private static final String AUTH_ACCOUNT_KEY = "auth_account_key";

  /**
   * Used for blob store type specific settings. See: {@link BlobStoreConfiguration#getAttributes()}
   */
  private Map<String, Map<String, Object>> attributes;
  private String name;
  private String type;

  public Map<String, Map<String, Object>> getAttributes() {
    return attributes;
  }

  public void setAttributes(final Map<String, Map<String, Object>> attributes) {
    this.attributes = attributes;
  }

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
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
    BlobStoreConfigurationXO that = (BlobStoreConfigurationXO) o;
    return Objects.equals(getAttributes(), that.getAttributes()) &&
        Objects.equals(getName(), that.getName()) &&
        Objects.equals(getType(), that.getType());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getAttributes(), getName(), getType());
  }

  public BlobStoreConfiguration toConfiguration(AttributeSecretsHelper attributeSecretsHelper) {
    BlobStoreConfiguration configuration = new BlobStoreConfigurationData();

    // attrs is the field's own map, so the import and ID conversion below also change this
    // object's attributes; with null attributes both steps return at once and the configuration
    // receives null.
    Map<String, Map<String, Object>> attrs = this.attributes;
    // Import runs before convertSecretsToIds so that any Secret values present after the helper's
    // import are reduced to their IDs in the same call.
    importSecrets(attrs, attributeSecretsHelper);
    convertSecretsToIds(attrs);

    configuration.setAttributes(attrs);
    configuration.setName(name);
    configuration.setType(type);

    return configuration;
  }

  public static BlobStoreConfigurationXO from(
      final AttributeSecretsHelper attributeSecretsHelper,
      @Nullable final BlobStoreConfiguration blobStoreConfiguration)
  {
    // A null configuration yields null, which the list wrapper then stores as a null element.
    if (blobStoreConfiguration == null) {
      return null;
    }

    BlobStoreConfigurationXO xo = new BlobStoreConfigurationXO();
    xo.setAttributes(exportSecrets(blobStoreConfiguration.getAttributes(), attributeSecretsHelper));
    xo.setName(blobStoreConfiguration.getName());
    xo.setType(blobStoreConfiguration.getType());
    return xo;
  }

  private static Map<String, Map<String, Object>> exportSecrets(
      Map<String, Map<String, Object>> attributes,
      AttributeSecretsHelper attributeSecretsHelper)
  {
    if (attributes == null) {
      return null;
    }

    // The three export steps act on the map deepCopy returns, not on the map taken from the source
    // configuration.
    Map<String, Map<String, Object>> exportedAttributes = attributeSecretsHelper.deepCopy(attributes);
    exportS3Secrets(exportedAttributes, attributeSecretsHelper);
    exportAzureSecrets(exportedAttributes, attributeSecretsHelper);
    exportGoogleCloudSecrets(exportedAttributes, attributeSecretsHelper);
    return exportedAttributes;
  }

  private static void importSecrets(
      Map<String, Map<String, Object>> attributes,
      AttributeSecretsHelper attributeSecretsHelper)
  {
    if (attributes == null) {
      return;
    }

    importS3Secrets(attributes, attributeSecretsHelper);
    importAzureSecrets(attributes, attributeSecretsHelper);
    importGoogleCloudSecrets(attributes, attributeSecretsHelper);
  }

  private static void exportS3Secrets(
      Map<String, Map<String, Object>> attributes,
      AttributeSecretsHelper attributeSecretsHelper)
  {
    // S3 is the only group with two secret keys; a store whose attributes lack an "s3" group skips
    // both calls.
    Map<String, Object> s3Attributes = attributes.get(S3);
    if (s3Attributes != null) {
      attributeSecretsHelper.exportSecret(s3Attributes, SECRET_ACCESS_KEY);
      attributeSecretsHelper.exportSecret(s3Attributes, SESSION_TOKEN);
    }
  }

  private static void importS3Secrets(
      Map<String, Map<String, Object>> attributes,
      AttributeSecretsHelper attributeSecretsHelper)
  {
    Map<String, Object> s3Attributes = attributes.get(S3);
    if (s3Attributes != null) {
      // S3 values go through importSecret with the extra "blobstore" argument, unlike the Azure
      // and Google Cloud groups, which use importPlaintextSecret.
      attributeSecretsHelper.importSecret(s3Attributes, SECRET_ACCESS_KEY, "blobstore");
      attributeSecretsHelper.importSecret(s3Attributes, SESSION_TOKEN, "blobstore");
    }
  }

  private static void exportAzureSecrets(
      Map<String, Map<String, Object>> attributes,
      AttributeSecretsHelper attributeSecretsHelper)
  {
    Map<String, Object> azureAttributes = attributes.get(AZURE_CLOUD_STORAGE);
    if (azureAttributes != null) {
      attributeSecretsHelper.exportSecret(azureAttributes, ACCOUNT_KEY);
    }
  }

  private static void importAzureSecrets(
      Map<String, Map<String, Object>> attributes,
      AttributeSecretsHelper attributeSecretsHelper)
  {
    Map<String, Object> azureAttributes = attributes.get(AZURE_CLOUD_STORAGE);
    if (azureAttributes != null) {
      attributeSecretsHelper.importPlaintextSecret(azureAttributes, ACCOUNT_KEY);
    }
  }

  private static void exportGoogleCloudSecrets(
      Map<String, Map<String, Object>> attributes,
      AttributeSecretsHelper attributeSecretsHelper)
  {
    Map<String, Object> googleAttributes = attributes.get(GOOGLE_CLOUD_STORAGE);
    if (googleAttributes != null) {
      attributeSecretsHelper.exportSecret(googleAttributes, AUTH_ACCOUNT_KEY);
    }
  }

  private static void importGoogleCloudSecrets(
      Map<String, Map<String, Object>> attributes,
      AttributeSecretsHelper attributeSecretsHelper)
  {
    Map<String, Object> googleAttributes = attributes.get(GOOGLE_CLOUD_STORAGE);
    if (googleAttributes != null) {
      attributeSecretsHelper.importPlaintextSecret(googleAttributes, AUTH_ACCOUNT_KEY);
    }
  }

  /**
   * Replaces each Secret value in every group with secret.getId() and leaves other values alone,
   * e.g. {"s3": {"sessionToken": <Secret with ID "42">, "bucket": "b"}} becomes {"s3":
   * {"sessionToken": "42", "bucket": "b"}}; null groups are skipped.
   */
  private static void convertSecretsToIds(Map<String, Map<String, Object>> attributes) {
    if (attributes == null) {
      return;
    }

    for (Map<String, Object> attributeMap : attributes.values()) {
      if (attributeMap != null) {
        Object value;
        for (Map.Entry<String, Object> entry : attributeMap.entrySet()) {
          if ((value = entry.getValue()) instanceof Secret) {
            Secret secret = (Secret) value;
            // Entry.setValue swaps the value without changing the map's structure, so editing
            // during this iteration keeps the iterator valid.
            entry.setValue(secret.getId());
          }
        }
      }
    }
  }
}
