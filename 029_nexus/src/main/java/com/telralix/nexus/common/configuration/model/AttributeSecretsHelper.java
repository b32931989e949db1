package com.telralix.nexus.common.configuration.model;

import com.telralix.nexus.common.configuration.ConfigurationEncryption;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.crypto.secrets.EncryptDecryptService;
import org.sonatype.nexus.crypto.secrets.Secret;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

/**
 * Helper for exporting and importing secrets held in attribute maps without throwing exceptions.
 */
@Component
@Scope(SCOPE_SINGLETON)
public class AttributeSecretsHelper
{
  /**
   * A secret id is an underscore followed by digits, for example "_42". Both matches() calls
   * require the whole string to fit, so "x_42" is not an id.
   */
  private static final Pattern SECRET_ID_PATTERN = Pattern.compile("_\\d+");

  private static final Logger log = LoggerFactory.getLogger(AttributeSecretsHelper.class);

  private final SecretsService secretsService;

  private final ConfigurationEncryption configurationEncryption;

  private final EncryptDecryptService encryptDecryptService;

  @Inject
  public AttributeSecretsHelper(
      final SecretsService secretsService,
      final ConfigurationEncryption configurationEncryption,
      final EncryptDecryptService encryptDecryptService)
  {
    this.secretsService = secretsService;
    this.configurationEncryption = configurationEncryption;
    this.encryptDecryptService = encryptDecryptService;
  }

  /**
   * Export a secret value from the attributes map, replacing it with its encrypted form.
   */
  public void exportSecret(final Map<String, Object> map, final String key) {
    Object value = map.get(key);

    // If export fails, the Secret object stays in the map and the caller sees it unchanged.
    if (value instanceof Secret) {
      Secret secret = (Secret) value;
      try {
        String encryptedValue = secretsService.exportEncrypted(secret.getId());
        map.put(key, encryptedValue);
        log.debug("Exported secret for key: {}", key);
      }
      catch (Exception e) {
        log.warn("Failed to export secret for key: {}", key, e);
      }
    }
    else if (value instanceof String) {
      // Only Secret and String values are converted. A missing key or any other type is left
      // alone.
      String secretValue = (String) value;

      map.put(key, getEncryptedFromSecret(secretValue));
    }
  }

  /**
   * Get encrypted format from a secret value. If the value is a secret ID (matches the pattern _\d+), it will be
   * converted to its encrypted format. Otherwise it is returned as-is.
   *
   * @param secretValue the secret ID or value
   * @return the encrypted format of the secret, or the value as-is
   */
  public String getEncryptedFromSecret(final String secretValue) {

    // A null secretValue throws here. exportSecret only passes non-null strings.
    if (secretValue.matches(SECRET_ID_PATTERN.pattern())) {
      try {
        Secret secret = secretsService.from(secretValue);
        // An id with no stored secret is returned unchanged, the same as a lookup that throws.
        return secret == null ? secretValue : secretsService.exportEncrypted(secret.getId());
      }
      catch (Exception e) {
        // If secret not found, treat it as already encrypted value (backwards compatibility)
        log.warn("Secret for ID {} not found, treating as already encrypted value for backwards compatibility",
            secretValue, e);
        return secretValue;
      }
    }
    else {
      // Already an encrypted value or plaintext, return as-is
      return secretValue;
    }
  }

  /**
   * Import a secret value from the attributes map, imports it as a Secret object. If import fails, removes the key
   * entirely.
   */
  public void importSecret(final Map<String, Object> map, final String key, final String namespace) {
    Object value = map.get(key);

    if (value instanceof String) {
      String encryptedValue = (String) value;
      Secret secret = getSecretFromEncrypted(encryptedValue, namespace);

      // On failure the key is removed, unlike importPlaintextSecret, which keeps the undecrypted
      // value.
      if (secret != null) {
        map.put(key, secret);
        log.debug("Imported secret for key: {}", key);
      }
      else {
        // If import fails, remove the key entirely
        map.remove(key);
        log.warn("Secret import failed for key: '{}' in namespace '{}', removing from configuration", key, namespace);
      }
    }
  }

  /**
   * Get a Secret object from an encrypted value.
   *
   * @param encryptedValue the encrypted value
   * @return the Secret object, or null if the value is null
   */
  public Secret getSecretFromEncrypted(final String encryptedValue, final String namespace) {
    // Null gives null. Otherwise this returns whatever encryptedToSecret returns, and importSecret
    // treats null from it as a failed import.
    return encryptedValue != null ? configurationEncryption.encryptedToSecret(namespace, encryptedValue) : null;
  }

  /**
   * Import a plaintext secret that is stored encrypted. This method decrypts the encrypted value back to plaintext
   * and puts it back in the map as a String.
   *
   * @param map the attributes map
   * @param key the key to the encrypted plaintext value
   */
  public void importPlaintextSecret(final Map<String, Object> map, final String key) {
    Object value = map.get(key);

    if (value instanceof String) {
      String encryptedValue = (String) value;

      // Decrypt to plaintext using ConfigurationEncryption
      String plaintextValue = configurationEncryption.decryptToPlaintext(encryptedValue);

      // If decryption yields null, the encrypted string stays in the map.
      if (plaintextValue != null) {
        map.put(key, plaintextValue);
        log.debug("Imported plaintext secret for key: {}", key);
      }
      else {
        log.warn("Failed to decrypt plaintext secret for key: {}, leaving as-is", key);
      }
    }
  }

  /**
   * Export bearerToken from Map. Handles: - Case 1: Legacy secret ID (_\d+) - Case 2: Plain text - Case 3: Encrypted
   * (starting with $). Results in the encrypted value.
   *
   * @param map the attributes map
   * @param key the key holding either secret ID, plaintext, or encrypted value
   */
  public void exportBearerToken(final Map<String, Object> map, final String key) {
    Object value = map.get(key);
    if (value == null) {
      return;
    }

    if (value instanceof String) {
      String stringValue = (String) value;

      // The id test runs before the "$" test. A value like "_42" is handled as an id, never as
      // encrypted or plaintext.
      if (SECRET_ID_PATTERN.matcher(stringValue).matches()) {
        // Case 1: Legacy secret ID
        try {
          Secret secret = secretsService.from(stringValue);
          if (secret != null) {
            String encryptedValue = secretsService.exportEncrypted(secret.getId());
            map.put(key, encryptedValue);
            log.debug("Exported bearerToken secret ID for key: {}", key);
            return;
          }
        }
        catch (Exception e) {
          // When an id has no stored secret or its lookup throws, the same string is encrypted as
          // plaintext below.
          log.debug("Failed to load bearerToken as secret for key: {}, treating as plaintext", key, e);
        }
        // If secret ID lookup fails, treat as plaintext and encrypt
        encryptPlaintext(map, key, stringValue, encryptDecryptService);
      }
      else if (stringValue.startsWith("$")) {
        // Case 3: Encrypted (keep as-is)
        log.debug("BearerToken already encrypted for key: {}", key);
      }
      else {
        // Case 2: Plain text - encrypt it
        encryptPlaintext(map, key, stringValue, encryptDecryptService);
      }
    }
    else {
      log.warn("BearerToken value is not a String for key: {}, type: {}", key,
          value != null ? value.getClass().getSimpleName() : "null");
    }
  }

  private static void encryptPlaintext(
      final Map<String, Object> map,
      final String key,
      final String plaintext,
      final EncryptDecryptService encryptDecryptService)
  {
    try {
      // If encryption fails, the map keeps the plaintext value.
      String encrypted = encryptDecryptService.encrypt(plaintext);
      map.put(key, encrypted);
      log.debug("Encrypted plaintext for key: {}", key);
    }
    catch (Exception e) {
      log.warn("Failed to encrypt plaintext for key: {}", key, e);
    }
  }

  /**
   * Import bearerToken from Map. Decrypts encrypted values back to plaintext. Leaves unencrypted and legacy secret ID
   * values unchanged.
   *
   * @param map the attributes map
   * @param key the key holding either encrypted value, plaintext, or secret ID
   */
  public void importBearerToken(final Map<String, Object> map, final String key) {
    Object value = map.get(key);

    if (value instanceof String) {
      String encryptedValue = (String) value;

      // If it's a legacy secret ID pattern, leave it as-is
      if (SECRET_ID_PATTERN.matcher(encryptedValue).matches()) {
        log.debug("BearerToken is already a secret ID for key: {}", key);
        return;
      }

      // If it's encrypted (starts with $), decrypt to plaintext
      if (encryptedValue.startsWith("$")) {
        try {
          // If decryption fails, the encrypted string stays in the map.
          String decrypted = encryptDecryptService.decrypt(encryptedValue);
          map.put(key, decrypted);
          log.debug("Decrypted bearerToken for key: {}", key);
        }
        catch (Exception e) {
          log.warn("Failed to decrypt bearerToken for key: {}, leaving encrypted", key, e);
        }
      }
      else {
        // Already plaintext, no action needed
        log.debug("BearerToken is already plaintext for key: {}", key);
      }
    }
  }

  /**
   * Copies the map structure, including nested maps one level below the inner maps.
   *
   * @param original the original map to copy
   * @return a copy of the original map
   */
  public Map<String, Map<String, Object>> deepCopy(final Map<String, Map<String, Object>> original) {
    // Only the outer map, each inner map and map-valued entries one level down are new. Deeper
    // maps and all other values, Secrets included, are shared with the original. Null inner maps
    // stay null.
    Map<String, Map<String, Object>> copy = new HashMap<>();

    for (Map.Entry<String, Map<String, Object>> entry : original.entrySet()) {
      Map<String, Object> innerMap = entry.getValue();
      if (innerMap == null) {
        copy.put(entry.getKey(), null);
      }
      else {
        Map<String, Object> innerCopy = new HashMap<>();

        for (Map.Entry<String, Object> innerEntry : innerMap.entrySet()) {
          Object value = innerEntry.getValue();
          if (value instanceof Map) {
            // Create a new HashMap for nested maps
            innerCopy.put(innerEntry.getKey(), new HashMap<>((Map<?, ?>) value));
          }
          else {
            // Other values are shared
            innerCopy.put(innerEntry.getKey(), value);
          }
        }
        copy.put(entry.getKey(), innerCopy);
      }
    }

    return copy;
  }
}
