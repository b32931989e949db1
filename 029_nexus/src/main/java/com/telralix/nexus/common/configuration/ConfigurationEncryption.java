package com.telralix.nexus.common.configuration;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.crypto.internal.error.CipherException;
import org.sonatype.nexus.crypto.secrets.EncryptDecryptService;
import org.sonatype.nexus.crypto.secrets.Secret;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.kv.GlobalKeyValueStore;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Centralized service for handling encryption and decryption of configuration values during import/export operations.
 * The password is cached after first validation to minimize decryption operations.
 */
@Component
@Scope("singleton")
public class ConfigurationEncryption {
    
    private static final Logger log = LoggerFactory.getLogger(ConfigurationEncryption.class);
    
    /**
     * This must stay the same key that ConfigurationService writes and removes, or a stored
     * password would never be found here.
     */
    private static final String CIPHER_PASSWORD_KEY = "migration.cipher.password";
    static final String REDACTED_VALUE = "_REDACTED";

    private final SecretsService secretsService;
    private final GlobalKeyValueStore keyValueStore;
    private final EncryptDecryptService encryptDecryptService;
    
    // Cache the decrypted password to avoid repeated decryption
    private volatile String cachedCipherPassword;
    
    /**
     * Constructor for Spring dependency injection.
     *
     * @param secretsService          Service for encrypting/decrypting individual secret values
     * @param keyValueStore           Global key-value store for persisting cipher password
     * @param encryptDecryptService   Service for encrypting/decrypting the cipher password itself
     */
    @Autowired
    public ConfigurationEncryption(final SecretsService secretsService,
                                   final GlobalKeyValueStore keyValueStore,
                                   final EncryptDecryptService encryptDecryptService) {
        this.secretsService = secretsService;
        this.keyValueStore = keyValueStore;
        this.encryptDecryptService = encryptDecryptService;
    }

    /**
     * Validates that the cipher password, if set, can be decrypted.
     * This should be called early in the import process to fail fast if the password is incorrect.
     * The validated password is cached for use during the entire import operation.
     *
     * @throws RuntimeException if the cipher password cannot be decrypted
     */
    public void validateCipherPassword() {
        // No stored password is not an error. Only a failure to read or decrypt it is turned into
        // a RuntimeException, which aborts the import.
        try {
            String password = getMigrationCipherPassword();
            if (password == null) {
                log.info("No migration cipher password set, configuration import will proceed without encrypted value decryption");
            } else {
                log.info("Migration cipher password validated and cached successfully");
            }
        } catch (Exception e) {
            log.error("Failed to decrypt migration cipher password", e);
            throw new RuntimeException("Failed to decrypt migration cipher password. Migration cannot proceed.", e);
        }
    }

    /**
     * Converts an encrypted configuration value to a Secret.
     * Uses the cipher password to decrypt the value and re-encrypt it with the local secret key.
     * 
     * Special handling for _REDACTED values: logs a warning and returns null, allowing the operator
     * to manually reconfigure the secret in the target instance.
     * 
     * @param namespace   Namespace for the secret
     * @param encrypted   Encrypted value from configuration
     * @return Secret object ready to be saved, or null if conversion fails
     */
    public Secret encryptedToSecret(final String namespace, final String encrypted) {
        // Check for redacted value first
        if (REDACTED_VALUE.equals(encrypted)) {
            // The redacted marker is checked before the password lookup, so redacted values never
            // trigger decryption or its failures.
            log.warn("Secret for namespace '{}' was exported as {} because no cipher password was configured on " +
                    "the source instance. This secret cannot be imported and must be manually reconfigured after migration.",
                    namespace, REDACTED_VALUE);
            return null; // Return null - operator must reconfigure manually
        }
        
        // Any failure here, including a failed password lookup, becomes null rather than an
        // exception. The password is passed as null when none is stored.
        try {
            // Get the migration cipher password
            String cipherPassword = getMigrationCipherPassword();

            // Import the encrypted value as a Secret using the cipher password
            Secret secret = secretsService.importEncrypted(namespace, encrypted, null, cipherPassword);
            
            // Caller is responsible for saving the secret
            return secret;
        } catch (CipherException e) {
            log.warn("Failed to decrypt encrypted value for namespace: {} - cipher password may be incorrect or value is malformed", namespace, e);
            return null;
        } catch (Exception e) {
            log.warn("Failed to convert encrypted value to secret for namespace: {}", namespace, e);
            return null;
        }
    }
    
    /**
     * Decrypts a value to plaintext using the cipher password.
     * 
     * @param encrypted Value encrypted with the cipher password
     * @return Decrypted plaintext value, or null if decryption fails
     */
    public String decryptToPlaintext(final String encrypted) {
        // The fixed "plaintext" namespace only labels a temporary Secret, and the same
        // null-on-failure rule applies.
        try {
            // Get the migration cipher password
            String cipherPassword = getMigrationCipherPassword();

            // Import the encrypted value as a temporary Secret using the cipher password
            Secret secret = secretsService.importEncrypted("plaintext", encrypted, null, cipherPassword);
            
            if (secret == null) {
                return null;
            }
            
            // Decrypt to plaintext
            char[] plaintextChars = secret.decrypt();
            return new String(plaintextChars);
        } catch (CipherException e) {
            log.warn("Failed to decrypt value to plaintext - cipher password may be incorrect or value is malformed", e);
            return null;
        } catch (Exception e) {
            log.warn("Failed to decrypt value to plaintext", e);
            return null;
        }
    }

    /**
     * Retrieves the decrypted migration cipher password from storage.
     * Uses caching to avoid repeated decryption operations.
     *
     * @return The decrypted password, or null if not set
     */
    private String getMigrationCipherPassword() {
        // This is double-checked locking on the volatile field: the outer check skips the lock
        // once a password is cached. An absent key leaves the field null, so every call reads the
        // store again until a password is set. A failed decrypt caches nothing and is rethrown, so
        // the next call retries.
        if (cachedCipherPassword == null) {
            synchronized (this) {
                if (cachedCipherPassword == null) {
                    try {
                        Optional<String> encryptedPassword = keyValueStore.getString(CIPHER_PASSWORD_KEY);
                        if (encryptedPassword.isPresent()) {
                            cachedCipherPassword = encryptDecryptService.decrypt(encryptedPassword.get());
                        }
                    } catch (Exception e) {
                        log.error("Failed to decrypt migration cipher password", e);
                        throw e;
                    }
                }
            }
        }
        return cachedCipherPassword;
    }
    
    /**
     * Clears the cached cipher password.
     * This should be called after configuration import completes to avoid keeping sensitive data in memory.
     */
    public void clearCachedCipherPassword() {
        // This takes the same lock as the loader, so clearing cannot fall between a load's null
        // check and its assignment.
        synchronized (this) {
            cachedCipherPassword = null;
            log.debug("Cached cipher password cleared");
        }
    }
}
