/*
 * Stand-in for the host's secrets store: secrets held under ids "_<n>", encrypted with the instance key, and kept
 * in the document store (an id is never given twice). A secret leaves the instance encrypted with the migration cipher password (kept in the key-value store,
 * itself encrypted), or as "_REDACTED" when none is set.
 */
package org.sonatype.nexus.crypto.secrets;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import org.sonatype.nexus.crypto.internal.error.CipherException;
import org.sonatype.nexus.kv.GlobalKeyValueStore;
import org.springframework.stereotype.Component;

@Component
public class SecretsService
{
  static final String MIGRATION_CIPHER_PASSWORD_KEY = "migration.cipher.password";

  static final String REDACTED = "_REDACTED";

  private final EncryptDecryptService encryptDecryptService;

  private final GlobalKeyValueStore keyValueStore;

  private final Map<String, String> secrets = new ConcurrentHashMap<>();

  private final AtomicLong ids = new AtomicLong();

  public SecretsService(final EncryptDecryptService encryptDecryptService, final GlobalKeyValueStore keyValueStore) {
    this.encryptDecryptService = encryptDecryptService;
    this.keyValueStore = keyValueStore;
  }

  public Secret encrypt(final String purpose, final char[] secret, @Nullable final String userId) {
    String id = "_" + ids.incrementAndGet();
    secrets.put(id, encryptDecryptService.encrypt(new String(secret)));
    synchronized (this) {
      if (documents != null) {
        documents.save(LAST_ID, LAST_ID, ids.get());
        documents.save(KIND, id, secrets.get(id));
      }
    }
    return from(id);
  }

  /**
   * Stores the value as a new secret (the stand-in keeps every secret the same way).
   */
  public Secret encryptMaven(final String purpose, final char[] secret, @Nullable final String userId) {
    return encrypt(purpose, secret, userId);
  }

  /**
   * Forgets the secret.
   */
  public void remove(final Secret secret) {
    secrets.remove(secret.getId());
    if (documents != null) {
      documents.delete(KIND, secret.getId());
    }
  }

  private static final String KIND = "secret";

  private static final String LAST_ID = "secret.lastId";

  private org.sonatype.nexus.datastore.DocumentStore documents;

  /**
   * Reads the kept secrets and the last id given.
   */
  @org.springframework.beans.factory.annotation.Autowired
  public synchronized void setDocuments(final org.sonatype.nexus.datastore.DocumentStore documents) {
    this.documents = documents;
    secrets.putAll(documents.browse(KIND, String.class));
    documents.browse(LAST_ID, Long.class).values().forEach(last -> ids.accumulateAndGet(last, Math::max));
  }

  /**
   * The secret stored under the id, or null when there is none.
   */
  @Nullable
  public Secret from(final String id) {
    if (!secrets.containsKey(id)) {
      return null;
    }
    return new Secret()
    {
      @Override
      public String getId() {
        return id;
      }

      @Override
      public char[] decrypt() {
        return encryptDecryptService.decrypt(secrets.get(id)).toCharArray();
      }
    };
  }

  /**
   * The secret's value encrypted with the migration cipher password, "_REDACTED" without one.
   */
  public String exportEncrypted(final String secretId) {
    Secret secret = from(secretId);
    if (secret == null) {
      throw new IllegalArgumentException("No secret " + secretId);
    }
    Optional<String> cipherPassword = keyValueStore.getString(MIGRATION_CIPHER_PASSWORD_KEY);
    if (cipherPassword.isEmpty()) {
      return REDACTED;
    }
    return encryptDecryptService.encrypt(new String(secret.decrypt()),
        encryptDecryptService.decrypt(cipherPassword.get()).toCharArray());
  }

  /**
   * Stores a value encrypted with the given cipher password as a new secret; a value not in the encrypted form
   * ("$...") is plain text, stored as it is.
   */
  public Secret importEncrypted(
      final String purpose,
      final String encrypted,
      @Nullable final String userId,
      @Nullable final String cipherPassword)
  {
    if (!encrypted.startsWith("$")) {
      return encrypt(purpose, encrypted.toCharArray(), userId);
    }
    if (cipherPassword == null) {
      throw new CipherException("No cipher password to decrypt the value with", null);
    }
    return encrypt(purpose, encryptDecryptService.decrypt(encrypted, cipherPassword.toCharArray()).toCharArray(),
        userId);
  }
}
