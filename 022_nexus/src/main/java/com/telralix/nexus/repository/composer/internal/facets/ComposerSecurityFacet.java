/*
 * Connects Composer repositories to the shared security support with the composer format
 * contributor, the variable resolver qualified "simple" and the content permission checker; being
 * prototype-scoped, each repository gets its own instance.
 */
package com.telralix.nexus.repository.composer.internal.facets;

import com.telralix.nexus.repository.composer.internal.services.ComposerFormatSecurityContributor;

import jakarta.inject.Inject;

import org.sonatype.nexus.repository.security.ContentPermissionChecker;
import org.sonatype.nexus.repository.security.SecurityFacetSupport;
import org.sonatype.nexus.repository.security.VariableResolverAdapter;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Composer repositories take the view permissions of the composer format.
 */
@Component
@Scope("prototype")
public class ComposerSecurityFacet
    extends SecurityFacetSupport
{
  /**
   * Unlike the Terraform security facet, which takes a format-specific resolver adapter, this one
   * takes the generic resolver qualified "simple".
   */
  @Inject
  public ComposerSecurityFacet(
      final ComposerFormatSecurityContributor securityContributor,
      @Qualifier("simple") final VariableResolverAdapter variableResolverAdapter,
      final ContentPermissionChecker contentPermissionChecker)
  {
    super(securityContributor, variableResolverAdapter, contentPermissionChecker);
  }
}
