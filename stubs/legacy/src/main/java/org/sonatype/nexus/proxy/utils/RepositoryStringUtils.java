/*
 * Stand-in for the older host's repository API: names of repositories for messages.
 */
package org.sonatype.nexus.proxy.utils;

import org.sonatype.nexus.proxy.repository.Repository;

public final class RepositoryStringUtils
{
  private RepositoryStringUtils() {
  }

  /**
   * "Name" (id=ID).
   */
  public static String getHumanizedNameString(final Repository repository) {
    return "\"" + repository.getName() + "\" (id=" + repository.getId() + ")";
  }

  /**
   * The humanized name preceded by the repository's kind.
   */
  public static String getFullHumanizedNameString(final Repository repository) {
    return repository.getClass().getSimpleName() + " " + getHumanizedNameString(repository);
  }
}
