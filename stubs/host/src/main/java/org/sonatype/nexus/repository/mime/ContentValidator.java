/*
 * Stand-in for the host's content validator: the content type of stored bytes, checked against the declared
 * type when validation is strict.
 */
package org.sonatype.nexus.repository.mime;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.sonatype.nexus.common.io.InputStreamSupplier;
import org.sonatype.nexus.mime.MimeRulesSource;

public interface ContentValidator
{
  @Nonnull
  String determineContentType(boolean strictContentTypeValidation,
                              InputStreamSupplier contentSupplier,
                              @Nullable MimeRulesSource mimeRulesSource,
                              @Nullable String contentName,
                              @Nullable String declaredContentType) throws IOException;
}
