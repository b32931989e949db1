/*
 * Stand-in for the host's upload API: checks a component upload before it is stored, and acts on the components
 * it stored.
 */
package org.sonatype.nexus.repository.rest;

import java.util.Collection;

import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.upload.ComponentUpload;

public interface ComponentUploadExtension
{
  void validate(ComponentUpload componentUpload);

  void apply(Repository repository, ComponentUpload componentUpload, Collection<EntityId> componentIds);
}
