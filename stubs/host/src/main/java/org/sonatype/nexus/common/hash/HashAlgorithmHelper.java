/*
 * Stand-in for the host's hashing helper: the hashes of a file's bytes.
 */
package org.sonatype.nexus.common.hash;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

import com.google.common.hash.HashCode;
import org.springframework.stereotype.Component;

@Component
public class HashAlgorithmHelper
{
  public Map<HashAlgorithm, HashCode> calculateChecksums(final File file, final Iterable<HashAlgorithm> algorithms)
      throws IOException
  {
    try (InputStream in = Files.newInputStream(file.toPath());
         MultiHashingInputStream hashing = new MultiHashingInputStream(algorithms, in)) {
      hashing.transferTo(java.io.OutputStream.nullOutputStream());
      return hashing.hashes();
    }
  }

}
