/*
 * Tag-list form of the pagination helper. fromResponse reads each response body as V2TagListResult
 * and yields its tags, which the base class merges, deduplicates, sorts and pages. asResult wraps
 * the final page with the image name taken from the matched URL tokens.
 */
package org.sonatype.nexus.repository.docker.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;

public class V2TagListHelper extends V2PaginationHelper
{

  public V2TagListHelper() {
    super();
  }

  @Override
  public List<String> fromResponse(final Response response) throws IOException {
    // Try-with-resources closes the payload stream even if parsing fails; the IOException reaches
    // the base class, which logs it and skips this response.
    try (final InputStream src = response.getPayload().openInputStream()) {
      final V2TagListResult result = getMapper().readValue(src, V2TagListResult.class);
      return result.tags();
    }
  }

  @Override
  public V2TagListResult asResult(final Context context, final List<String> entries) {
    return new V2TagListResult(V2Handlers.requireName(context.getAttributes().require(TokenMatcher.State.class)), entries);
  }
}
