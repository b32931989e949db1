package com.telralix.nexus.repository.terraform.internal.facets;

import com.telralix.nexus.repository.terraform.internal.security.TerraformVariableResolverAdapter;
import com.telralix.nexus.repository.terraform.internal.services.TerraformFormatSecurityContributor;

import jakarta.inject.Inject;

import org.sonatype.nexus.repository.security.ContentPermissionChecker;
import org.sonatype.nexus.repository.security.SecurityFacetSupport;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Terraform security facet: a request needs the repository's view permission for its action, with the
 * Terraform coordinates of its path available to content selectors.
 */
@Component
@Scope("prototype")
public class TerraformSecurityFacet
    extends SecurityFacetSupport
{
  @Inject
  public TerraformSecurityFacet(
      final TerraformFormatSecurityContributor securityContributor,
      final TerraformVariableResolverAdapter variableResolverAdapter,
      final ContentPermissionChecker contentPermissionChecker)
  {
    super(securityContributor, variableResolverAdapter, contentPermissionChecker);
  }
}
