/*
 * Decides whether a Composer component is a pre-release purely from substrings of its version
 * string. Both interface entry points route to one private check, and assets are ignored.
 */
package com.telralix.nexus.repository.composer.internal.services;

import jakarta.inject.Singleton;

import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.content.utils.PreReleaseEvaluator;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("composer")
@Singleton
public class ComposerPreReleaseEvaluator
    implements PreReleaseEvaluator
{

  @Override
  public boolean isPreRelease(FluentComponent component) {
    // The cast selects the private overload; without it, this call would resolve to this same
    // method and recurse.
    return isPreRelease((org.sonatype.nexus.repository.content.Component) component);
  }

  @Override
  public boolean isPreRelease(org.sonatype.nexus.repository.content.Component component, Iterable<Asset> assets) {
    return isPreRelease(component);
  }

  private static boolean isPreRelease(org.sonatype.nexus.repository.content.Component component) {
    // Matching is case-sensitive and substring-based: 1.0.0-RC1 is not flagged, while any version
    // containing rc anywhere, such as 2.0-source, is.
    if ((component.version().contains("beta") || component.version().contains("alpha") || component.version().contains("rc"))) {
      return true;
    }
    return false;
  }
}
