/*
 * Plugs the catalog's JSON shape into V2PaginationHelper: it reads the "repositories" list out of
 * each response body and wraps the final entries back under a "repositories" key.
 */
package org.sonatype.nexus.repository.docker.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Response;

/**
 * Pages of the catalog (the image names of a repository), merged over the responses given.
 */
public class V2CatalogHelper
    extends V2PaginationHelper
{
  private static final TypeReference<Map<String, List<String>>> CATALOG = new TypeReference<>() { };

  @Override
  protected List<String> fromResponse(final Response response) throws IOException {
    try (InputStream in = response.getPayload().openInputStream()) {
      List<String> repositories = getMapper().readValue(in, CATALOG).get("repositories");
      // A body without a "repositories" key counts as an empty list, so such a response adds no
      // entries to the merge.
      return repositories != null ? repositories : List.of();
    }
  }

  @Override
  protected Object asResult(final Context context, final List<String> entries) {
    return Map.of("repositories", entries);
  }
}
