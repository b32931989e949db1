/*
 * Gives Cargo repositories the shared repository security rules for their format by handing the
 * base class the Format bean qualified "cargo"; all behaviour comes from the base class.
 */
package com.telralix.nexus.repository.cargo.internal.services;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.security.RepositoryFormatSecurityContributor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Cargo format security contributor.
 */
@Component
@Singleton
public class CargoFormatSecurityContributor
    extends RepositoryFormatSecurityContributor
{
  @Inject
  public CargoFormatSecurityContributor(@Qualifier("cargo") final Format format) {
    // Only fixes which format the inherited security contributions cover.
    super(format);
  }
}
