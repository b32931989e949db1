/*
 * Stand-in for the host's capability API: a capability type with tags (for example its category).
 */
package org.sonatype.nexus.capability;

import java.util.Set;

public interface Taggable
{
  Set<Tag> getTags();
}
