/*
 * Combines several commit hash finders into one. Finders are queried in the order given, and the
 * first present hash is returned; otherwise a non-blank fallback is returned. The description
 * joins each finder's description and appends the fallback, for example "jGit, fallback unknown".
 */
package com.telralix.nexus.git.utils.commit;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Asks each finder in turn; the first hash found wins, else the fallback (if not blank).
 */
public class AggregateCommitHashFinder
    implements CommitHashFinder
{
  private final String fallback;

  private final List<CommitHashFinder> finders;

  public AggregateCommitHashFinder(final String fallback, final CommitHashFinder... finders) {
    this.fallback = fallback;
    // Wraps the varargs array, so with no finders the loop is skipped and only the fallback
    // decides.
    this.finders = Arrays.asList(finders);
  }

  @Override
  public Optional<String> tryGetCommitHash() {
    for (CommitHashFinder finder : finders) {
      Optional<String> hash = finder.tryGetCommitHash();
      if (hash.isPresent()) {
        return hash;
      }
    }
    return StringUtils.isBlank(fallback) ? Optional.empty() : Optional.of(fallback);
  }

  @Override
  public String getDescription() {
    String description = finders.stream().map(CommitHashFinder::getDescription).collect(Collectors.joining(", "));
    return StringUtils.isBlank(fallback) ? description : description + ", fallback " + fallback;
  }
}
