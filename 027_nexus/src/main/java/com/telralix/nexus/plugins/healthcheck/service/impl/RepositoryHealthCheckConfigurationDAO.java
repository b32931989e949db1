package com.telralix.nexus.plugins.healthcheck.service.impl;

import org.sonatype.nexus.datastore.api.SingletonDataAccess;

/**
 * Data access object for singleton repository health check configuration.
 */
public interface RepositoryHealthCheckConfigurationDAO
        extends SingletonDataAccess<RepositoryHealthCheckConfigurationData>
{
}
