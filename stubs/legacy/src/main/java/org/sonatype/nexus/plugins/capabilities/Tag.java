/*
 * Stand-in for the older host's capabilities: a category or repository a capability is shown
 * under.
 */
package org.sonatype.nexus.plugins.capabilities;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public final class Tag
{
  public static final String CATEGORY = "Category";

  public static final String REPOSITORY = "Repository";

  private final String key;

  private final String value;

  public Tag(final String key, final String value) {
    this.key = key;
    this.value = value;
  }

  public static Tag categoryTag(final String category) {
    return new Tag(CATEGORY, category);
  }

  public static Tag repositoryTag(final String repository) {
    return new Tag(REPOSITORY, repository);
  }

  public static Set<Tag> tags(final Tag... tags) {
    return new LinkedHashSet<>(Arrays.asList(tags));
  }

  public String key() {
    return key;
  }

  public String value() {
    return value;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof Tag && Objects.equals(key, ((Tag) o).key) && Objects.equals(value, ((Tag) o).value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(key, value);
  }
}
