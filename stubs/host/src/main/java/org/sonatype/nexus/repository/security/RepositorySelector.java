/*
 * Stand-in for the host's repository selector: a repository or format chosen in a form, written
 * "<repository>" or "*" (all), or "*<format>" (all repositories of the format).
 */
package org.sonatype.nexus.repository.security;

public class RepositorySelector
{
  private static final String ALL = "*";

  private final String name;

  private final String format;

  private RepositorySelector(final String name, final String format) {
    this.name = name;
    this.format = format;
  }

  public static RepositorySelector fromSelector(final String selector) {
    if (selector.startsWith(ALL) && selector.length() > 1) {
      return new RepositorySelector(ALL, selector.substring(1));
    }
    return new RepositorySelector(selector, ALL);
  }

  public String getName() {
    return name;
  }

  public String getFormat() {
    return format;
  }

  public boolean isAllRepositories() {
    return ALL.equals(name);
  }

  public boolean isAllFormats() {
    return ALL.equals(format);
  }

  public static RepositorySelector fromNameAndFormat(final String name, final String format) {
    return new RepositorySelector(name, format);
  }

  /**
   * The selector's text: the repository's name, or "*" followed by the format for all repositories of a format.
   */
  public String toSelector() {
    return isAllRepositories() && !isAllFormats() ? ALL + format : name;
  }
}
