/*
 * Stand-in for the host's S3 uploader: stores a file as an object.
 */
package org.sonatype.nexus.blobstore.s3.internal;

import java.nio.file.Path;

import org.springframework.stereotype.Component;

@Component
public class S3Uploader
{
  public void upload(final S3Access s3, final String bucket, final String key, final Path file) {
    s3.putObject(bucket, key, file);
  }
}
