package com.telralix.nexus.pgp.persist;

import java.util.List;

import org.sonatype.configuration.validation.InvalidConfigurationException;

public interface PGPConfiguration
{

    /**
     * List of key servers to use as backends for retrieving PGP Keys.
     */
    List<String> getKeyServerUrls();

    /**
     * Replaces the whole list. Throws when the new list is rejected.
     */
    void setKeyServerUrls(List<String> urls)
        throws InvalidConfigurationException;

}
