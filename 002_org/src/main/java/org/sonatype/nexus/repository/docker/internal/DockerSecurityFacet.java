/*
 * Builds a Docker repository's security facet from the Docker security contributor, the variable
 * resolver adapter qualified "simple", and the content permission checker, leaving permission
 * checks to SecurityFacetSupport. Prototype scope gives each lookup of the bean a new instance, so
 * no facet state is shared.
 */
package org.sonatype.nexus.repository.docker.internal;

import jakarta.inject.Inject;

import org.sonatype.nexus.repository.security.ContentPermissionChecker;
import org.sonatype.nexus.repository.security.SecurityFacetSupport;
import org.sonatype.nexus.repository.security.VariableResolverAdapter;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A Docker repository's permissions: a request needs the repository view permission of its action.
 */
@Component
@Scope("prototype")
public class DockerSecurityFacet
    extends SecurityFacetSupport
{
  @Inject
  public DockerSecurityFacet(
      final DockerFormatSecurityContributor securityContributor,
      @Qualifier("simple") final VariableResolverAdapter variableResolverAdapter,
      final ContentPermissionChecker contentPermissionChecker)
  {
    super(securityContributor, variableResolverAdapter, contentPermissionChecker);
  }
}
