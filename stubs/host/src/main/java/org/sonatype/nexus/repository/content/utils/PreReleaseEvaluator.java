/*
 * Stand-in for the host's content API: a format's (bean qualifier) rule telling a pre-release component.
 */
package org.sonatype.nexus.repository.content.utils;

import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;

public interface PreReleaseEvaluator
{
  boolean isPreRelease(FluentComponent component);

  boolean isPreRelease(Component component, Iterable<Asset> assets);
}
