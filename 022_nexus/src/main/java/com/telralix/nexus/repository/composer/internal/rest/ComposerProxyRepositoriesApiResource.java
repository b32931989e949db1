package com.telralix.nexus.repository.composer.internal.rest;

import org.sonatype.nexus.repository.rest.api.AbstractRepositoriesApiResource;

/**
 * REST base of Composer proxy repositories: create, update and read them.
 */
public abstract class ComposerProxyRepositoriesApiResource
    extends AbstractRepositoriesApiResource<ComposerProxyRepositoryApiRequest>
{
}
