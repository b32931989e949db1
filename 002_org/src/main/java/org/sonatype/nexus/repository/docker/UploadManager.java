package org.sonatype.nexus.repository.docker;

import java.io.IOException;
import java.time.Duration;
import java.util.Optional;

import com.google.common.collect.Range;
import org.sonatype.nexus.repository.docker.internal.InvalidUploadRangeException;
import org.sonatype.nexus.repository.docker.internal.Upload;
import org.sonatype.nexus.repository.view.Payload;

/**
 * Blob uploads of a registry in progress: started, given chunks (byte ranges), completed, cancelled; old ones
 * purged.
 */
public interface UploadManager
{
  Upload startUpload(String name) throws IOException;

  Range<Long> add(String name, String uuid, Optional<Range<Long>> range, Payload payload)
      throws IOException, InvalidUploadRangeException;

  Upload complete(String name, String uuid, Optional<Range<Long>> range, Payload payload)
      throws IOException, InvalidUploadRangeException;

  long offset(String name, String uuid) throws IOException;

  void cancel(String name, String uuid) throws IOException;

  /**
   * Deletes the uploads not touched for the age.
   */
  void purgeUploads(Duration age);
}
