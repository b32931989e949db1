package com.telralix.nexus.repository.terraform.internal.group;

/**
 * Configuration for Terraform group repository behavior.
 *
 * <p>This class provides configuration options for cache TTLs,
 * conflict resolution strategies, and other group behavior settings.</p>
 */
public class TerraformGroupConfig {

    /**
     * Cache TTL configuration.
     */
    public static class CacheConfig {

        /**
         * A bare CacheConfig is enabled with a zero TTL. Only defaults() or a setter gives it a
         * nonzero TTL.
         */
        private boolean enabled = true;

        /**
         * Seconds. This stays 0 for configs built with new TerraformGroupConfig() rather than
         * defaults().
         */
        private int ttlSeconds = 0;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public int getTtlSeconds() {
            return ttlSeconds;
        }

        public void setTtlSeconds(int ttlSeconds) {
            this.ttlSeconds = ttlSeconds;
        }
    }

    /**
     * Cache configuration for different asset types.
     */
    private CacheConfig moduleVersions = new CacheConfig();

    private CacheConfig providerVersions = new CacheConfig();

    private CacheConfig notFound = new CacheConfig();

    /**
     * Conflict resolution strategy when multiple members have the same version.
     */
    public enum ConflictResolutionStrategy {
        /**
         * Use platforms from the first member.
         */
        FIRST_MEMBER,

        /**
         * Use platforms from the last member.
         */
        LAST_MEMBER,

        /**
         * Use platforms from the member with the newest timestamp.
         */
        NEWEST_TIMESTAMP,

        /**
         * Merge all unique platforms from all members.
         */
        MERGE_PLATFORMS
    }

    /**
     * FIRST_MEMBER unless a setter changes it, in both new instances and defaults().
     */
    private ConflictResolutionStrategy conflictResolution = ConflictResolutionStrategy.FIRST_MEMBER;

    /**
     * Enable request deduplication for concurrent identical requests.
     */
    private boolean requestDeduplication = true;

    // Getters and setters

    public CacheConfig getModuleVersions() {
        return moduleVersions;
    }

    /**
     * Stores the caller's instance, not a copy, so later changes to it show through here. Null is
     * not rejected.
     */
    public void setModuleVersions(CacheConfig moduleVersions) {
        this.moduleVersions = moduleVersions;
    }

    public CacheConfig getProviderVersions() {
        return providerVersions;
    }

    public void setProviderVersions(CacheConfig providerVersions) {
        this.providerVersions = providerVersions;
    }

    public CacheConfig getNotFound() {
        return notFound;
    }

    public void setNotFound(CacheConfig notFound) {
        this.notFound = notFound;
    }

    public ConflictResolutionStrategy getConflictResolution() {
        return conflictResolution;
    }

    public void setConflictResolution(ConflictResolutionStrategy conflictResolution) {
        this.conflictResolution = conflictResolution;
    }

    public boolean isRequestDeduplication() {
        return requestDeduplication;
    }

    public void setRequestDeduplication(boolean requestDeduplication) {
        this.requestDeduplication = requestDeduplication;
    }

    /**
     * Create a default configuration.
     */
    public static TerraformGroupConfig defaults() {
        // Differs from a plain new instance only in the TTLs: module versions 300 s, provider
        // versions 600 s, not-found 60 s.
        TerraformGroupConfig config = new TerraformGroupConfig();
        config.moduleVersions.setEnabled(true);
        config.moduleVersions.setTtlSeconds(300); // 5 minutes

        config.providerVersions.setEnabled(true);
        config.providerVersions.setTtlSeconds(600); // 10 minutes

        config.notFound.setEnabled(true);
        config.notFound.setTtlSeconds(60); // 1 minute

        return config;
    }
}
