/*
 * Stand-in for the older host's capabilities: a capability descriptor offering tags.
 */
package org.sonatype.nexus.plugins.capabilities;

import java.util.Set;

public interface Taggable
{
  Set<Tag> getTags();
}
