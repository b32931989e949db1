package org.sonatype.nexus.repository.docker;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * The Docker repositories served by path on the server's own port (/v2/&lt;repository&gt;/…), which their
 * repositories add and remove as they start and stop.
 */
public final class DockerPathEnabledRepositories
{
  private static final Set<String> NAMES = new ConcurrentSkipListSet<>();

  private DockerPathEnabledRepositories() {
  }

  public static void add(final String repositoryName) {
    NAMES.add(repositoryName);
  }

  public static void remove(final String repositoryName) {
    NAMES.remove(repositoryName);
  }

  public static boolean isPathEnabled(final String repositoryName) {
    return NAMES.contains(repositoryName);
  }

  /**
   * The first repository by name, the one a bare "/v2/" request goes to.
   */
  public static Optional<String> getFirst() {
    return NAMES.stream().findFirst();
  }
}
