package com.telralix.nexus.repository.npm;

import java.util.LinkedHashMap;
import java.util.Map;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import jakarta.inject.Singleton;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.springframework.stereotype.Component;

/**
 * The npm attributes of a package version's tarball, taken from the package root's metadata of that version.
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
@Singleton
public class NpmAttributeUtil
{
  private static final String VERSIONS = "versions";

  private static final String DIST = "dist";

  /**
   * The version's metadata except its distribution details and the registry's own ("_"-prefixed) entries.
   */
  public Map<String, Object> extractFormatAttributes(final NestedAttributesMap packageRoot, final String version) {
    Map<String, Object> attributes = new LinkedHashMap<>();
    Object versionMetadata = packageRoot.child(VERSIONS).get(version);
    if (versionMetadata instanceof Map<?, ?> metadata) {
      metadata.forEach((key, value) -> {
        if (!DIST.equals(key) && !key.toString().startsWith("_")) {
          attributes.put(key.toString(), value);
        }
      });
    }
    return attributes;
  }
}
