/*
 * Specializes the hosted request-to-configuration converter for Swift hosted requests with no
 * extra logic; prototype scope yields a fresh instance per injection.
 */
package com.telralix.nexus.repository.swift.internal.rest;

import org.sonatype.nexus.repository.rest.api.HostedRepositoryApiRequestToConfigurationConverter;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SwiftHostedRepositoryApiRequestToConfigurationConverter
    extends HostedRepositoryApiRequestToConfigurationConverter<SwiftHostedRepositoryApiRequest>
{
}
