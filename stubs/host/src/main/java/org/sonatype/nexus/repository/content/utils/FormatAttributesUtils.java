/*
 * Stand-in for the host's content helpers: a copy of an asset's attributes under its format's name.
 */
package org.sonatype.nexus.repository.content.utils;

import java.util.HashMap;
import java.util.Map;

import org.sonatype.nexus.repository.content.fluent.FluentAsset;

public final class FormatAttributesUtils
{
  private FormatAttributesUtils() {
  }

  public static Map<String, Object> getFormatAttributes(final FluentAsset asset) {
    return new HashMap<>(asset.attributes().child(asset.repository().getFormat().getValue()).backing());
  }
}
