/*
 * Stand-in for the host's capability API: a key and value describing a capability type.
 */
package org.sonatype.nexus.capability;

import java.util.Set;

public record Tag(String key, String value)
{
  public static final String CATEGORY = "Category";

  public static Tag categoryTag(final String category) {
    return new Tag(CATEGORY, category);
  }

  public static Set<Tag> tags(final Tag... tags) {
    return Set.of(tags);
  }
}
