/*
 * Security facet for nuget repositories that hands the nuget format security contributor, the
 * nuget-qualified variable resolver and the content permission checker to the shared security
 * support, adding no behaviour of its own.
 */
package com.telralix.nexus.repository.nuget.internal;

import org.sonatype.nexus.repository.security.ContentPermissionChecker;
import org.sonatype.nexus.repository.security.SecurityFacetSupport;
import org.sonatype.nexus.repository.security.VariableResolverAdapter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Nuget Security Facet
 */
@Component
@Scope("prototype")
public class NugetSecurityFacet extends SecurityFacetSupport {

  /**
   * The nuget qualifier selects this format's variable resolver among the available
   * VariableResolverAdapter beans.
   */
  @Autowired
  public NugetSecurityFacet(NugetFormatSecurityContributor securityContributor,
                            @Qualifier("nuget") VariableResolverAdapter variableResolverAdapter,
                            ContentPermissionChecker contentPermissionChecker) {
    super(securityContributor, variableResolverAdapter, contentPermissionChecker);
  }
}
