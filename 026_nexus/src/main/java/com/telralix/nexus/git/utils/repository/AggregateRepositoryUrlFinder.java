/*
 * Combines several repository URL finders into one. Finders are queried in the order given, and
 * the first present URL wins; otherwise a non-blank fallback is returned. The description joins
 * the finders' descriptions with ", " and appends ", fallback " plus the fallback when there is
 * one.
 */
package com.telralix.nexus.git.utils.repository;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Asks each finder in turn; the first URL found wins, else the fallback (if not blank).
 */
public class AggregateRepositoryUrlFinder
    implements RepositoryUrlFinder
{
  private final String fallback;

  private final List<RepositoryUrlFinder> finders;

  public AggregateRepositoryUrlFinder(final String fallback, final RepositoryUrlFinder... finders) {
    this.fallback = fallback;
    this.finders = Arrays.asList(finders);
  }

  @Override
  public Optional<String> tryGetRepositoryUrl() {
    for (RepositoryUrlFinder finder : finders) {
      Optional<String> url = finder.tryGetRepositoryUrl();
      if (url.isPresent()) {
        return url;
      }
    }
    // A fallback that is null, empty or whitespace only gives Optional.empty() rather than a blank
    // URL.
    return StringUtils.isBlank(fallback) ? Optional.empty() : Optional.of(fallback);
  }

  @Override
  public String getDescription() {
    String description = finders.stream().map(RepositoryUrlFinder::getDescription).collect(Collectors.joining(", "));
    return StringUtils.isBlank(fallback) ? description : description + ", fallback " + fallback;
  }
}
