package com.telralix.nexus.common.configuration;

import com.telralix.nexus.common.configuration.model.ConfigurationApplyResponseXO;
import com.telralix.nexus.common.configuration.model.TransferCompleteXO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.configuration.model.InstanceConfigurationXO;
import org.sonatype.nexus.configuration.source.ConfigurationSource;
import org.sonatype.nexus.crypto.secrets.EncryptDecryptService;
import org.sonatype.nexus.kv.GlobalKeyValueStore;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Service that imports and exports configuration entities
 */
@Component
@Scope("singleton")
public class ConfigurationService {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationService.class);

    /**
     * This must match the key ConfigurationEncryption reads.
     */
    private static final String CIPHER_PASSWORD_KEY = "migration.cipher.password";

    private final List<ConfigurationSource> configurationSources;
    private final ConfigurationSourceOrderProvider orderProvider;
    private final GlobalKeyValueStore keyValueStore;
    private final EncryptDecryptService encryptDecryptService;
    private final ConfigurationEncryption configurationEncryption;
    private final List<TransferCompleteHandler> transferCompleteHandlers;

    /**
     * Constructor for Spring dependency injection.
     *
     * @param configurationSources List of configuration sources for import/export
     * @param orderProvider        Provider for ordering configuration sources by priority
     * @param keyValueStore        Global key-value store for cipher password persistence
     * @param encryptDecryptService Service for encrypting/decrypting cipher passwords
     * @param configurationEncryption Centralized encryption handler for configuration secrets
     * @param transferCompleteHandlers List of handlers to invoke on transfer complete
     */
    @Autowired
    public ConfigurationService(final List<ConfigurationSource> configurationSources,
                                final ConfigurationSourceOrderProvider orderProvider,
                                final GlobalKeyValueStore keyValueStore,
                                final EncryptDecryptService encryptDecryptService,
                                final ConfigurationEncryption configurationEncryption,
                                final List<TransferCompleteHandler> transferCompleteHandlers) {
        // Sources are sorted once at construction. Export and import both walk this order, and
        // later changes to the provider are not picked up.
        this.configurationSources = sortConfigurationSources(configurationSources, orderProvider);
        this.orderProvider = orderProvider;
        this.keyValueStore = keyValueStore;
        this.encryptDecryptService = encryptDecryptService;
        this.configurationEncryption = configurationEncryption;
        this.transferCompleteHandlers = transferCompleteHandlers;
    }

    public InstanceConfigurationXO exportConfiguration() {
        InstanceConfigurationXO xo = new InstanceConfigurationXO();
        configurationSources.forEach(configurationSource -> configurationSource.applyToExport(xo));
        return xo;
    }

    public ConfigurationApplyResponseXO applyConfiguration(InstanceConfigurationXO instanceConfigurationXO) {
        // Validate cipher password early to fail fast if it's incorrect
        log.info("Validating configuration cipher password");
        // This throws before any source runs, so an undecryptable password leaves the instance
        // untouched.
        configurationEncryption.validateCipherPassword();

        ConfigurationApplyResponseXO response = new ConfigurationApplyResponseXO();
        boolean success = false;
        // success becomes true only after every source has applied. If a source throws, the
        // exception still propagates, the sources before it stay applied, and the stored password
        // is kept for a retry.
        try {
            configurationSources.forEach(configurationSource -> {
                response.addAppliedConfigurations(configurationSource.applyToInstance(instanceConfigurationXO));
            });

            // Only clear the cipher password on success
            success = true;
            return response;
        } finally {
            if (success) {
                // Clear the cipher password after import completes to avoid keeping sensitive data in memory
                clearCipherPassword();
                // The stored key is removed as well as the cache, so a later import needs
                // setCipherPassword again.
                log.info("Configuration import completed, cipher password cleared");
            } else {
                log.info("Configuration import failed, cipher password retained for retry");
            }
        }
    }

    /**
     * Sorts configuration sources according to the order provider, with unspecified sources at the end.
     *
     * @param sources       list of configuration sources to sort
     * @param orderProvider provider that defines the desired order
     * @return sorted list of configuration sources
     */
    private static List<ConfigurationSource> sortConfigurationSources(
            final List<ConfigurationSource> sources,
            final ConfigurationSourceOrderProvider orderProvider) {

        List<Class<? extends ConfigurationSource>> orderedTypes = orderProvider.getOrderedTypes();
        Map<Class<?>, Integer> priorityMap = new HashMap<>();

        // A type's position in the provider list becomes its priority, for example RoutingRule 0
        // and Email 13. If a type appeared twice, its last index would win.
        for (int i = 0; i < orderedTypes.size(); i++) {
            priorityMap.put(orderedTypes.get(i), i);
        }

        List<ConfigurationSource> sortedSources = new ArrayList<>(sources);
        // List.sort is stable, so unlisted sources keep their injected order. With listed [A, B],
        // the input [X, B, Y, A] sorts to [A, B, X, Y].
        sortedSources.sort((a, b) -> {
            // Lookup is by exact runtime class, so a subclass of a listed type gets no priority
            // and sorts with the unlisted ones.
            Integer priorityA = priorityMap.get(a.getClass());
            Integer priorityB = priorityMap.get(b.getClass());

            // If both are in the explicit order list, sort by their position
            if (priorityA != null && priorityB != null) {
                return priorityA.compareTo(priorityB);
            }
            // If only A is in the list, it comes first
            if (priorityA != null) {
                return -1;
            }
            // If only B is in the list, it comes first
            if (priorityB != null) {
                return 1;
            }
            // If neither is in the list, maintain original order (stable sort)
            return 0;
        });

        log.info("ConfigurationSources ordered: {}",
                sortedSources.stream().map(s -> s.getClass().getSimpleName()).toList());

        return sortedSources;
    }

    /**
     * Sets the cipher password required for decrypting encrypted values during configuration import.
     * The password is encrypted using the standard encryption mechanism and stored.
     *
     * @param password The cipher password to use for decryption
     */
    public void setCipherPassword(String password) {
        try {
            // If encryption or the store write fails, the previous stored value and cache stay as
            // they were. The cache is cleared only after the new value is stored, so the next load
            // decrypts the new password.
            String encryptedPassword = encryptDecryptService.encrypt(password);
            keyValueStore.setString(CIPHER_PASSWORD_KEY, encryptedPassword);

            // Clear the cached password in ConfigurationEncryption so it will be re-read and decrypted
            // on the next import operation
            configurationEncryption.clearCachedCipherPassword();
            log.info("Migration cipher password stored and cache cleared");
        } catch (Exception e) {
            log.error("Failed to encrypt and store cipher password", e);
            throw new RuntimeException("Failed to store cipher password", e);
        }
    }

    /**
     * Retrieves the cipher password required for decrypting encrypted values.
     * The password is decrypted using the standard decryption mechanism.
     *
     * @return The cipher password if set, or empty if not set or not decryptable
     */
    public Optional<String> getCipherPassword() {
        // This reads the store on every call and ignores the cache. Empty does not distinguish
        // "never set" from "could not decrypt".
        try {
            Optional<String> encryptedPassword = keyValueStore.getString(CIPHER_PASSWORD_KEY);
            if (encryptedPassword.isPresent()) {
                String password = encryptDecryptService.decrypt(encryptedPassword.get());
                return Optional.of(password);
            }
            return Optional.empty();
        } catch (Exception e) {
            log.warn("Failed to decrypt cipher password", e);
            return Optional.empty();
        }
    }

    /**
     * Clears the cipher password from storage and cache.
     * This should be called after configuration import completes to avoid keeping
     * sensitive data in memory.
     */
    public void clearCipherPassword() {
        // The key is removed before the cache is cleared, so a load started after the cache clear
        // cannot pick the old password back up.
        keyValueStore.removeKey(CIPHER_PASSWORD_KEY);
        // Also clear the cached password in ConfigurationEncryption
        configurationEncryption.clearCachedCipherPassword();
        log.debug("Migration cipher password cleared from storage and cache");
    }

    /**
     * Handles notification that content transfer is complete.
     * This method delegates to all registered TransferCompleteHandler implementations.
     * A failing handler is logged and does not stop the remaining handlers.
     *
     * @param notification The transfer complete notification, optionally containing repository name
     */
    public void transferComplete(final TransferCompleteXO notification) {
        // notification must not be null; a null repository name means a global transfer.
        String repoName = notification.getRepositoryName();
        if (repoName != null) {
            log.info("Processing transfer complete notification for repository: {}", repoName);
        } else {
            log.info("Processing global transfer complete notification");
        }
        
        // With no handlers, only the processing logs are skipped.
        if (transferCompleteHandlers.isEmpty()) {
            log.debug("No transfer complete handlers registered");
            return;
        }
        
        log.debug("Invoking {} transfer complete handler(s)", transferCompleteHandlers.size());
        
        // Handlers run in injected order. An Exception from one is logged and the loop continues,
        // but an Error is not caught.
        for (TransferCompleteHandler handler : transferCompleteHandlers) {
            try {
                log.debug("Invoking handler: {}", handler.getClass().getSimpleName());
                handler.onTransferComplete(notification);
            } catch (final Exception e) {
                if (repoName != null) {
                    log.error("Handler {} failed to process transfer complete notification for repository {}", 
                        handler.getClass().getSimpleName(), repoName, e);
                } else {
                    log.error("Handler {} failed to process global transfer complete notification", 
                        handler.getClass().getSimpleName(), e);
                }
            }
        }
        
        if (repoName != null) {
            log.info("Transfer complete notification processing finished for repository: {}", repoName);
        } else {
            log.info("Global transfer complete notification processing finished");
        }
    }
}
