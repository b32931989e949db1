/*
 * Stand-in for the host's S3 copier: copies an object (read and written again).
 */
package org.sonatype.nexus.blobstore.s3.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.springframework.stereotype.Component;

@Component
public class S3Copier
{
  public void copy(final S3Access s3, final String bucket, final String sourceKey, final String targetKey) {
    try {
      // Unlike the host's copier, which copies within S3 itself, this stub downloads the object to
      // a temporary file and uploads it again.
      Path file = Files.createTempFile("s3-copy", ".bytes");
      try (InputStream in = s3.getObject(bucket, sourceKey)) {
        if (in == null) {
          throw new IOException("No object " + sourceKey);
        }
        Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        s3.putObject(bucket, targetKey, file);
      }
      finally {
        Files.deleteIfExists(file);
      }
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
