/*
 * Extends the Crowd client settings with a trust-store flag. updateProperties lets the superclass
 * load its standard keys first, then reads useTrustStore. Boolean.valueOf turns that into true
 * only for "true" in any letter case, and into false when the key is missing.
 */
package com.telralix.nexus.crowd.internal;

import com.atlassian.crowd.service.client.ClientPropertiesImpl;
import com.telralix.nexus.crowd.CrowdConfiguration;

import java.util.Properties;

public class CrowdClientProperties extends ClientPropertiesImpl {
    protected boolean useTrustStore;

    @Override
    public void updateProperties(Properties props) {
        super.updateProperties(props);
        useTrustStore = Boolean.valueOf(loadAndLogPropertyString(props, CrowdConfiguration.USE_TRUST_STORE));
    }

    public boolean getUseTrustStore() {
        return useTrustStore;
    }

    public static CrowdClientProperties newInstanceFromProperties(final Properties props) {
        CrowdClientProperties clientProperties = new CrowdClientProperties();
        clientProperties.updateProperties(props);

        return clientProperties;
    }
}
