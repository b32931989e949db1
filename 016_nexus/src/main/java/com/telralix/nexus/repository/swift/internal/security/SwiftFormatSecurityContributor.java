/*
 * Supplies the Swift format, selected by the "swift" qualifier, to the generic repository format
 * security contributor; the Swift security facet takes this contributor for its privilege checks.
 */
package com.telralix.nexus.repository.swift.internal.security;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.security.RepositoryFormatSecurityContributor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Swift format security contributor.
 */
@Component
@Singleton
public class SwiftFormatSecurityContributor extends RepositoryFormatSecurityContributor {

  @Inject
  public SwiftFormatSecurityContributor(@Qualifier("swift") final Format format) {
    super(format);
  }
}
