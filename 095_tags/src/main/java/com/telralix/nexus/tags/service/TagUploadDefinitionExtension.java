/*
 * Adds one field to the component upload definition: a string input with id "tag", placed under
 * the "Component attributes" group. The class holds no state, and each call to contribute builds a
 * new field definition.
 */
package com.telralix.nexus.tags.service;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.rest.UploadDefinitionExtension;
import org.sonatype.nexus.repository.upload.UploadFieldDefinition;
import org.springframework.stereotype.Component;

/**
 * {@link UploadDefinitionExtension} for component tags.
 */
@ConditionalOnEdition(pro = true, cloud = true)
@Singleton
@Component
public class TagUploadDefinitionExtension
    extends ComponentSupport
    implements UploadDefinitionExtension
{
  private static final String GROUP_NAME = "Component attributes";

  @VisibleForTesting
  public static final String TAG_ID = "tag";

  @Override
  public UploadFieldDefinition contribute() {
    return new UploadFieldDefinition(TAG_ID, true, UploadFieldDefinition.Type.STRING, GROUP_NAME);
  }
}
