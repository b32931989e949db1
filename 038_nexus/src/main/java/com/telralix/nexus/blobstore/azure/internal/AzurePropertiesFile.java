/*
 * Keeps a set of properties as one object in Azure storage under a fixed, non-null key, reached
 * through AzureClient. load streams that object into the inherited properties, store serializes
 * them back under the same key, and exists and remove check for or delete it.
 */
package com.telralix.nexus.blobstore.azure.internal;

import com.google.common.base.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.common.property.ImplicitSourcePropertiesFile;

/**
 * Azure properties file.
 */
public class AzurePropertiesFile
    extends ImplicitSourcePropertiesFile
{
  private static final Logger log = LoggerFactory.getLogger(AzurePropertiesFile.class);

  private AzureClient azureClient;

  /**
   * Every call to azureClient uses this key.
   */
  private final String key;

  public AzurePropertiesFile(final AzureClient azureClient, final String key) {
    this.azureClient = Preconditions.checkNotNull(azureClient);
    this.key = Preconditions.checkNotNull(key);
  }

  @Override
  public void load() throws IOException {
    log.debug("Loading properties: {}", key);
    // Try-with-resources closes the stream from azureClient.get even if parsing it fails.
    try (InputStream inputStream = azureClient.get(key)) {
      load(inputStream);
    }
  }

   /**
    * Persists the properties to the Azure Storage. The Azure client updates
    * the Blob Entry based on the key.
    */
  @Override
  public void store() throws IOException {
    log.debug("Storing properties: {}", key);
    ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
    // A null comment means no comment line is written, and the whole content is buffered in memory
    // before the single update call.
    store(bufferStream, null);
    byte[] bytes = bufferStream.toByteArray();

    azureClient.update(key, bytes);
  }

  @Override
  public boolean exists() {
    return azureClient.exists(key);
  }

  @Override
  public void remove() {
    azureClient.delete(key);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() +
        "{key=" + key +
        '}';
  }

  /**
   * Test if the file is a properties file.
   */
  public boolean isPropertiesFile() {
    // This is only a suffix check: "a/b.properties" gives true, while "a/b.props" gives false.
    return key.endsWith(".properties");
  }

  public String getKey() {
    return key;
  }
}
