package org.sonatype.nexus.repository.docker.internal;

import org.sonatype.nexus.repository.view.Parameters;

/**
 * Reading requests of the registry V1 API.
 */
public final class DockerV1Utility
{
  public static final int DEFAULT_PAGE_SIZE = 25;

  private DockerV1Utility() {
  }

  /**
   * A search: its text ("q", null when absent), page size ("n", 25 by default) and page ("page", from 1).
   */
  public record SearchParams(String query, int pageSize, int page) { }

  public static SearchParams parseSearchParams(final Parameters parameters) {
    return new SearchParams(parameters.get("q"), positive(parameters.get("n"), DEFAULT_PAGE_SIZE),
        positive(parameters.get("page"), 1));
  }

  /**
   * The same as {@link #parseSearchParams(Parameters)}.
   */
  public static SearchParams parseSearchParameters(final Parameters parameters) {
    return parseSearchParams(parameters);
  }

  private static int positive(final String value, final int defaultValue) {
    try {
      int number = value == null ? defaultValue : Integer.parseInt(value);
      return number > 0 ? number : defaultValue;
    }
    catch (NumberFormatException e) {
      return defaultValue;
    }
  }
}
