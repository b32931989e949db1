/*
 * Performs content permission checks for Go repositories. The facet is prototype-scoped, so each
 * lookup from the container creates a new instance. It is built from the Go format security
 * contributor, the VariableResolverAdapter qualified "simple" and the content permission checker,
 * all passed unchanged to SecurityFacetSupport.
 */
package com.telralix.nexus.repository.golang.internal;

import jakarta.inject.Inject;

import org.sonatype.nexus.repository.security.ContentPermissionChecker;
import org.sonatype.nexus.repository.security.SecurityFacetSupport;
import org.sonatype.nexus.repository.security.VariableResolverAdapter;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * Content permission checks of a Go repository.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
public class GoSecurityFacet
    extends SecurityFacetSupport
{
  /**
   * The "simple" qualifier picks which VariableResolverAdapter bean is injected. All three
   * arguments go straight to the superclass.
   */
  @Inject
  public GoSecurityFacet(final GoFormatSecurityContributor securityContributor,
                         @Qualifier("simple") final VariableResolverAdapter variableResolverAdapter,
                         final ContentPermissionChecker contentPermissionChecker)
  {
    super(securityContributor, variableResolverAdapter, contentPermissionChecker);
  }
}
