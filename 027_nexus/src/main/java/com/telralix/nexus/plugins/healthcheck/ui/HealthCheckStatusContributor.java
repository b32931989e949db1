package com.telralix.nexus.plugins.healthcheck.ui;

import com.telralix.nexus.plugins.healthcheck.rest.RestUrlBuilder;

import java.util.Properties;

import org.sonatype.nexus.repository.Repository;

/**
 * An interface to contribute to HealthCheck status REST request.
 */
public interface HealthCheckStatusContributor {

    /**
     * Update status object by enhancing it with additional data.
     *
     * @param status object to be updated
     * @param restUrlBuilder use to build correct REST URLs
     * @param repository repository for which status is being made
     * @param repoAttributes repository attributes
     */
    void updateStatus(final HealthCheckRepositoryStatusXO status, final RestUrlBuilder restUrlBuilder,
                      final Repository repository, final Properties repoAttributes);

}
