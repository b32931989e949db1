/*
 * Stand-in for the host's repository move API: a repository being moved from one blob store to another.
 */
package org.sonatype.nexus.repository.move;

import java.time.OffsetDateTime;

public interface ChangeRepositoryBlobStoreConfiguration
{
  String getName();

  void setName(String name);

  String getSourceBlobStoreName();

  void setSourceBlobStoreName(String sourceBlobStoreName);

  String getTargetBlobStoreName();

  void setTargetBlobStoreName(String targetBlobStoreName);

  OffsetDateTime getStarted();

  void setStarted(OffsetDateTime started);
}
