/*
 * Stand-in for the host's view API: bytes of a request or response, with size and content type.
 */
package org.sonatype.nexus.repository.view;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

public interface Payload
    extends Closeable
{
  long UNKNOWN_SIZE = -1;

  InputStream openInputStream() throws IOException;

  long getSize();

  @Nullable
  String getContentType();

  @Override
  default void close() throws IOException {
  }
}
