package com.telralix.nexus.repository.swift.internal.security;

import jakarta.inject.Inject;

import org.sonatype.nexus.repository.security.ContentPermissionChecker;
import org.sonatype.nexus.repository.security.SecurityFacetSupport;
import org.sonatype.nexus.repository.security.VariableResolverAdapter;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.security.anonymous.AnonymousManager;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Swift security facet for handling authorization and authentication
 * Implements specific handling for Swift repository access
 */
@Component
@Scope("prototype")
public class SwiftSecurityFacet extends SecurityFacetSupport {

  private final AnonymousManager anonymousManager;

  @Inject
  public SwiftSecurityFacet(
          final SwiftFormatSecurityContributor securityContributor,
          @Qualifier("swift") final VariableResolverAdapter variableResolverAdapter,
          final ContentPermissionChecker contentPermissionChecker,
          final AnonymousManager anonymousManager) {
    // Privilege checks use the Swift contributor together with the Swift variable resolver, which
    // exposes the Swift coordinates to content selectors, and the shared content permission checker.
    super(securityContributor, variableResolverAdapter, contentPermissionChecker);
    this.anonymousManager = anonymousManager;
  }

  /**
   * Permission checking is exactly that of SecurityFacetSupport; this override adds no
   * Swift-specific rule.
   */
  @Override
  public void ensurePermitted(final Request request) {
    super.ensurePermitted(request);
  }
}
