/*
 * Registers the security contributor for the Composer format by handing the qualifier-selected
 * Composer Format to the generic repository format security support.
 */
package com.telralix.nexus.repository.composer.internal.services;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.security.RepositoryFormatSecurityContributor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Singleton
public class ComposerFormatSecurityContributor
    extends RepositoryFormatSecurityContributor
{
  /**
   * The composer qualifier picks the Composer Format bean among the registered formats.
   */
  @Inject
  public ComposerFormatSecurityContributor(@Qualifier("composer") final Format format) {
    super(format);
  }
}
