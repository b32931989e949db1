/*
 * Stand-in for the host's default content validator: the type is told by the bytes (ZIP, gzip, JSON) or else by
 * the name's extension; when strict, a declared specific type the bytes contradict is refused.
 */
package org.sonatype.nexus.repository.mime;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.sonatype.nexus.common.io.InputStreamSupplier;
import org.sonatype.nexus.mime.MimeRulesSource;
import org.sonatype.nexus.repository.InvalidContentException;
import org.springframework.stereotype.Component;

@Component
public class DefaultContentValidator
    implements ContentValidator
{
  private static final String OCTET_STREAM = "application/octet-stream";

  private static final Map<String, String> EXTENSIONS = Map.of(".zip", "application/zip", ".gz", "application/gzip",
      ".tgz", "application/x-tgz", ".json", "application/json", ".txt", "text/plain", ".sig", OCTET_STREAM);

  @Nonnull
  @Override
  public String determineContentType(final boolean strictContentTypeValidation,
                                     final InputStreamSupplier contentSupplier,
                                     @Nullable final MimeRulesSource mimeRulesSource,
                                     @Nullable final String contentName,
                                     @Nullable final String declaredContentType) throws IOException
  {
    String detected = fromBytes(contentSupplier);
    String byName = fromName(contentName);
    if (detected == null) {
      detected = byName != null ? byName : declaredContentType != null ? declaredContentType : OCTET_STREAM;
    }
    else if (strictContentTypeValidation && declaredContentType != null && !OCTET_STREAM.equals(declaredContentType)
        && !declaredContentType.equals(detected) && !declaredContentType.equals(byName)) {
      throw new InvalidContentException("Detected content type [" + detected + "], but expected ["
          + declaredContentType + "]: " + contentName);
    }
    return detected;
  }

  @Nullable
  private static String fromBytes(final InputStreamSupplier contentSupplier) throws IOException {
    byte[] head;
    try (InputStream in = contentSupplier.get()) {
      head = in.readNBytes(4);
    }
    if (head.length >= 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4) {
      return "application/zip";
    }
    if (head.length >= 2 && (head[0] & 0xff) == 0x1f && (head[1] & 0xff) == 0x8b) {
      return "application/gzip";
    }
    return null;
  }

  @Nullable
  private static String fromName(@Nullable final String contentName) {
    if (contentName != null) {
      for (Map.Entry<String, String> extension : EXTENSIONS.entrySet()) {
        if (contentName.endsWith(extension.getKey())) {
          return extension.getValue();
        }
      }
    }
    return null;
  }
}
