package com.telralix.security.crowd.client;

import com.atlassian.crowd.integration.service.soap.client.SecurityServerClient;
import com.telralix.security.crowd.config.model.Configuration;
import org.sonatype.configuration.validation.InvalidConfigurationException;

/**
 * Keeps the Crowd settings and hands out a client of the Crowd server made from them.
 */
public interface CrowdConfigurationManager
{
    /**
     * The stored settings; empty settings when none were stored yet.
     */
    Configuration getConfiguration();

    /**
     * Checks and stores the settings; the client is made anew from them.
     */
    void updateConfiguration( Configuration configuration )
        throws InvalidConfigurationException;

    /**
     * A client of the Crowd server of the stored settings; fails when they lack the server or the
     * application.
     */
    SecurityServerClient getSecurityServerClient()
        throws InvalidConfigurationException;
}
