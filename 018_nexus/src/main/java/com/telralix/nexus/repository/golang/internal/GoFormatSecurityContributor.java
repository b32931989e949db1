/*
 * Contributes the content security of the Go format by handing the Go-qualified format to its
 * superclass. It keeps no state of its own, and GoSecurityFacet receives it by injection.
 */
package com.telralix.nexus.repository.golang.internal;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.security.RepositoryFormatSecurityContributor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Go format security contributor.
 */
@Component
@Singleton
public class GoFormatSecurityContributor
    extends RepositoryFormatSecurityContributor
{
  @Inject
  public GoFormatSecurityContributor(@Qualifier(GoFormat.NAME) final Format format) {
    super(format);
  }
}
