package com.telralix.nexus.licensing.ext;

import org.sonatype.licensing.feature.Feature;

/**
 * Base of the server's licensed features; a feature is known by its id.
 */
public abstract class AbstractNexusFeature
    implements Feature
{
  @Override
  public boolean equals(final Object o) {
    return o instanceof Feature feature && getId().equals(feature.getId());
  }

  @Override
  public int hashCode() {
    return getId().hashCode();
  }

  @Override
  public String toString() {
    return getId();
  }
}
