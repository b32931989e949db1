package com.telralix.nexus.repository.swift.internal.rest;

import org.sonatype.nexus.repository.rest.api.AbstractRepositoriesApiResource;

/**
 * REST base of Swift hosted repositories: create, update and read them.
 */
public abstract class SwiftHostedRepositoriesApiResource
    extends AbstractRepositoriesApiResource<SwiftHostedRepositoryApiRequest>
{
}
