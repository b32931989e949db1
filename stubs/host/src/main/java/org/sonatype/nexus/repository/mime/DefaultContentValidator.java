/*
 * Stand-in for the host's default content validator: the type is told by the bytes (ZIP, gzip, JSON) or else by
 * the name's extension (text named as an archive is text); when strict, bytes that are neither of the declared
 * specific type nor of the type the name tells are refused.
 */
package org.sonatype.nexus.repository.mime;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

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

  private static final String TEXT = "text/plain";

  private static final Set<String> ARCHIVES = Set.of("application/zip", "application/gzip", "application/x-tgz");

  private static final Map<String, String> EXTENSIONS = Map.of(".zip", "application/zip", ".gz", "application/gzip",
      ".tgz", "application/x-tgz", ".json", "application/json", ".txt", TEXT, ".sig", OCTET_STREAM);

  @Nonnull
  @Override
  public String determineContentType(final boolean strictContentTypeValidation,
                                     final InputStreamSupplier contentSupplier,
                                     @Nullable final MimeRulesSource mimeRulesSource,
                                     @Nullable final String contentName,
                                     @Nullable final String declaredContentType) throws IOException
  {
    // This stub ignores the MIME rules source and recognises bytes only as ZIP or gzip from their
    // first four bytes, unlike the host's validator, which also applies the repository's MIME
    // rules.
    String detected = fromBytes(contentSupplier);
    String byName = fromName(contentName);
    if (detected == null && byName != null && ARCHIVES.contains(byName) && isText(contentSupplier)) {
      detected = TEXT;
    }
    if (detected == null) {
      detected = byName != null ? byName : declaredContentType != null ? declaredContentType : OCTET_STREAM;
    }
    else if (strictContentTypeValidation && declaredContentType != null && !OCTET_STREAM.equals(declaredContentType)
        && !declaredContentType.equals(detected) && !detected.equals(byName)) {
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

  /**
   * Whether the first bytes are printable text (tabs and line ends included).
   */
  private static boolean isText(final InputStreamSupplier contentSupplier) throws IOException {
    byte[] head;
    try (InputStream in = contentSupplier.get()) {
      head = in.readNBytes(512);
    }
    for (byte b : head) {
      if (b >= 0 && b < 0x20 && b != '\t' && b != '\n' && b != '\r') {
        return false;
      }
    }
    return head.length > 0;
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
