package com.telralix.nexus.repository.golang.rest;

import org.sonatype.nexus.repository.rest.api.HostedRepositoryApiRequestToConfigurationConverter;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Makes the configuration of a Go hosted repository from its request.
 */
@Component
@Scope("prototype")
public class GolangHostedRepositoryApiRequestToConfigurationConverter
    extends HostedRepositoryApiRequestToConfigurationConverter<GolangHostedRepositoryApiRequest>
{
}
