/*
 * Declares the Composer repository format under the name "composer", which the other components
 * also use as their Spring qualifier.
 */
package com.telralix.nexus.repository.composer.internal;

import jakarta.inject.Singleton;

import org.sonatype.nexus.repository.Format;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Composer {@link Format}.
 */
@Singleton
@Component
@Qualifier(ComposerFormat.NAME)
public class ComposerFormat
    extends Format
{
  public static final String NAME = "composer";

  public ComposerFormat() {
    super(NAME);
  }
}
