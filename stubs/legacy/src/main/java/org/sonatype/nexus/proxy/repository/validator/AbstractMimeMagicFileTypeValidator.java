/*
 * Stand-in for the older host's repository API: base of the validators that tell the content type
 * from the content's leading bytes (Apache Tika's detector).
 */
package org.sonatype.nexus.proxy.repository.validator;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import org.apache.tika.Tika;
import org.sonatype.nexus.logging.AbstractLoggingComponent;
import org.sonatype.nexus.proxy.item.StorageFileItem;

public abstract class AbstractMimeMagicFileTypeValidator
    extends AbstractLoggingComponent
    implements FileTypeValidator
{
  private final Tika tika = new Tika();

  /**
   * VALID when the type detected from the content is one of the expected ones, INVALID otherwise.
   */
  protected FileTypeValidity isExpectedFileTypeByDetectedMimeType(final StorageFileItem item,
                                                                  final Set<String> expectedMimeTypes)
      throws IOException
  {
    try (InputStream content = new BufferedInputStream(item.getInputStream())) {
      String detected = tika.detect(content);
      return expectedMimeTypes.contains(detected) ? FileTypeValidity.VALID : FileTypeValidity.INVALID;
    }
  }
}
