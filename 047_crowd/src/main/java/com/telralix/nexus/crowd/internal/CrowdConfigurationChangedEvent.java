/*
 * Carries the configuration passed to CrowdImpl.configure, which posts it after writing the
 * capability, and CrowdConfigurationAuditor consumes it. Its toString embeds the configuration's
 * own, whose password part is masked.
 */
package com.telralix.nexus.crowd.internal;

import com.telralix.nexus.crowd.CrowdConfiguration;

/**
 * Crowd capability configuration was changed.
 */
public class CrowdConfigurationChangedEvent {
    private final CrowdConfiguration configuration;

    public CrowdConfigurationChangedEvent(final CrowdConfiguration configuration) {
        this.configuration = configuration;
    }

    public CrowdConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
            "configuration=" + configuration +
            '}';
    }
}
