/*
 * Provides Composer's import post-processing hook, selected by the composer qualifier, and leaves
 * the attributes of imported assets unchanged.
 */
package com.telralix.nexus.repository.composer.internal.services;

import jakarta.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.importtask.ImportPostProcessor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Singleton
@Component
@Qualifier("composer")
public class ComposerImportPostProcessor
    extends ComponentSupport
    implements ImportPostProcessor
{

  /**
   * Does nothing for any repository or asset, and it reads neither argument, so null values pass
   * without effect.
   */
  @Override
  public void attributePostProcessing(final Repository repository, final Asset asset) {
    // no post-processing is needed for Composer components at the moment
  }
}
