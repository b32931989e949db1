/*
 * Applies content permission checks to Cargo repositories using the Cargo security contributor.
 */
package com.telralix.nexus.repository.cargo.internal.facets;

import com.telralix.nexus.repository.cargo.internal.services.CargoFormatSecurityContributor;

import jakarta.inject.Inject;

import org.sonatype.nexus.repository.security.ContentPermissionChecker;
import org.sonatype.nexus.repository.security.SecurityFacetSupport;
import org.sonatype.nexus.repository.security.VariableResolverAdapter;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * Cargo {@link SecurityFacet} for content permission checking.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
public class CargoSecurityFacet
    extends SecurityFacetSupport
{
  /**
   * Passes the Cargo contributor, the resolver bean qualified "simple" and the permission checker
   * to the shared support class, which does the checking. Prototype scope gives each repository
   * its own facet instance.
   */
  @Inject
  public CargoSecurityFacet(final CargoFormatSecurityContributor securityContributor,
      @Qualifier("simple") final VariableResolverAdapter variableResolverAdapter,
      final ContentPermissionChecker contentPermissionChecker)
  {
    super(securityContributor, variableResolverAdapter, contentPermissionChecker);
  }

}
