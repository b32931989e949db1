/*
 * Gives each HuggingFace repository its own security facet, a new instance per injection because
 * of the prototype scope, which checks content permissions through the HuggingFace format's
 * security contributor.
 */
package com.telralix.nexus.repository.huggingface.internal.security;

import jakarta.inject.Inject;

import org.sonatype.nexus.repository.security.ContentPermissionChecker;
import org.sonatype.nexus.repository.security.SecurityFacetSupport;
import org.sonatype.nexus.repository.security.VariableResolverAdapter;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * HuggingFace repositories take the view permissions of the huggingface format.
 */
@Component
@Scope("prototype")
public class HuggingFaceSecurityFacet
    extends SecurityFacetSupport
{
  /**
   * The "simple" variable resolver adapter is picked by qualifier, and the contributor ties the
   * permission checks to this format's entries.
   */
  @Inject
  public HuggingFaceSecurityFacet(
      final HuggingFaceFormatSecurityContributor securityContributor,
      @Qualifier("simple") final VariableResolverAdapter variableResolverAdapter,
      final ContentPermissionChecker contentPermissionChecker)
  {
    super(securityContributor, variableResolverAdapter, contentPermissionChecker);
  }
}
