/*
 * Stand-in for the host's upload API: adds fields to every format's upload form.
 */
package org.sonatype.nexus.repository.rest;

import org.sonatype.nexus.repository.upload.UploadFieldDefinition;

public interface UploadDefinitionExtension
{
  UploadFieldDefinition contribute();
}
