package com.telralix.nexus.staging;

/**
 * nameToId converts names; only getId declares StagingConfigurationException.
 */
public interface StagingRepositoryIDBuilder
{

    /**
     * Turns a name into a repository id.
     */
    String nameToId(final String name);

    /**
     * Creates a possible repository ID from the given description.
     */
    String getId(final String desc)
        throws StagingConfigurationException;

}
