/*
 * Supplies the security entries of the huggingface format by passing the format bean, picked by
 * its "huggingface" qualifier, to the generic repository format contributor.
 */
package com.telralix.nexus.repository.huggingface.internal.security;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.security.RepositoryFormatSecurityContributor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Adds security entries for the HuggingFace format.
 */
@Component
@Singleton
public class HuggingFaceFormatSecurityContributor
    extends RepositoryFormatSecurityContributor
{
  /**
   * The qualifier string must equal HuggingFaceFormat.NAME; a different string would pick another
   * Format bean or none.
   */
  @Inject
  public HuggingFaceFormatSecurityContributor(@Qualifier("huggingface") final Format format) {
    super(format);
  }
}
