package com.telralix.nexus.common.configuration;

import com.telralix.nexus.common.configuration.source.AnonymousConfigurationSource;
import com.telralix.nexus.common.configuration.source.BlobStoreConfigurationSource;
import com.telralix.nexus.common.configuration.source.CapabilityConfigurationSource;
import com.telralix.nexus.common.configuration.source.CleanupPolicyConfigurationSource;
import com.telralix.nexus.common.configuration.source.EmailConfigurationSource;
import com.telralix.nexus.common.configuration.source.HttpClientConfigurationSource;
import com.telralix.nexus.common.configuration.source.PrivilegeConfigurationSource;
import com.telralix.nexus.common.configuration.source.RealmConfigurationSource;
import com.telralix.nexus.common.configuration.source.RepositoryConfigurationSource;
import com.telralix.nexus.common.configuration.source.RoleConfigurationSource;
import com.telralix.nexus.common.configuration.source.RoutingRuleConfigurationSource;
import com.telralix.nexus.common.configuration.source.SelectorConfigurationSource;
import com.telralix.nexus.common.configuration.source.TaskConfigurationSource;
import com.telralix.nexus.common.configuration.source.UserConfigurationSource;

import java.util.List;

import org.sonatype.nexus.configuration.source.ConfigurationSource;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Provides the explicit ordering for ConfigurationSource implementations.
 */
@Component
@Scope("singleton")
public class ConfigurationSourceOrderProvider {

    /**
     * Returns the ordered list of ConfigurationSource types that should be
     * processed first. Any unspecified ConfigurationSources will be placed
     * at the end of the ordered list (in their original order).
     *
     * @return ordered list of ConfigurationSource class types
     */
    public List<Class<? extends ConfigurationSource>> getOrderedTypes() {
        // Index 0 is applied first, and both import and export follow this order. Entries must be
        // the concrete source classes, because matching is by exact class. Listed types with no
        // matching bean are ignored, and moving an entry changes when that configuration is
        // applied relative to the others. List.of returns an unmodifiable list and rejects null
        // entries.
        return List.of(
                RoutingRuleConfigurationSource.class,
                BlobStoreConfigurationSource.class,
                CleanupPolicyConfigurationSource.class,

                HttpClientConfigurationSource.class,

                // Security & access control configurations; content selectors before the privileges based on them
                SelectorConfigurationSource.class,
                PrivilegeConfigurationSource.class,
                RoleConfigurationSource.class,
                UserConfigurationSource.class,
                RealmConfigurationSource.class,
                AnonymousConfigurationSource.class,

                RepositoryConfigurationSource.class,

                // Capabilities are applied before tasks
                CapabilityConfigurationSource.class,

                TaskConfigurationSource.class,

                // Email configuration is applied last
                EmailConfigurationSource.class
        );
    }
}
