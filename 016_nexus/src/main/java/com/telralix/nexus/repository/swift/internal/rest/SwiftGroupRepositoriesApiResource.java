package com.telralix.nexus.repository.swift.internal.rest;

import org.sonatype.nexus.repository.rest.api.AbstractRepositoriesApiResource;

/**
 * REST base of Swift group repositories: create, update and read them.
 */
public abstract class SwiftGroupRepositoriesApiResource
    extends AbstractRepositoriesApiResource<SwiftGroupRepositoryApiRequest>
{
}
