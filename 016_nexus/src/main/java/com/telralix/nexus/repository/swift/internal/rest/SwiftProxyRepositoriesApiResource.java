package com.telralix.nexus.repository.swift.internal.rest;

import org.sonatype.nexus.repository.rest.api.AbstractRepositoriesApiResource;

/**
 * REST base of Swift proxy repositories: create, update and read them.
 */
public abstract class SwiftProxyRepositoriesApiResource
    extends AbstractRepositoriesApiResource<SwiftProxyRepositoryApiRequest>
{
}
