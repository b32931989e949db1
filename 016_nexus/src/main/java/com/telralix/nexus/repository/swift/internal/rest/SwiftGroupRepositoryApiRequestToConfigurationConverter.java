/*
 * Binds the generic group request-to-configuration converter to the Swift group request type;
 * prototype scope gives each injection point its own instance.
 */
package com.telralix.nexus.repository.swift.internal.rest;

import org.sonatype.nexus.repository.rest.GroupRepositoryApiRequestToConfigurationConverter;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SwiftGroupRepositoryApiRequestToConfigurationConverter
    extends GroupRepositoryApiRequestToConfigurationConverter<SwiftGroupRepositoryApiRequest>
{
}
