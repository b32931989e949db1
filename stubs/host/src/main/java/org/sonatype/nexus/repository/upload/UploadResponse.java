/*
 * Stand-in for the host's upload API: what an upload stored.
 */
package org.sonatype.nexus.repository.upload;

import java.util.Collection;
import java.util.List;

import org.sonatype.nexus.repository.view.Content;

public record UploadResponse(Collection<Content> contents, List<String> paths)
{
  public UploadResponse(final Content content, final List<String> paths) {
    this(List.of(content), paths);
  }
}
