/*
 * Stand-in for the older host's capabilities: builds filters selecting capabilities by type and repository.
 */
package org.sonatype.nexus.plugins.capabilities.support;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.google.common.base.Predicate;
import org.sonatype.nexus.plugins.capabilities.CapabilityReference;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;

public final class CapabilityReferenceFilterBuilder
{
  private CapabilityReferenceFilterBuilder() {
  }

  /**
   * A filter accepting every capability, to narrow down.
   */
  public static CapabilityReferenceFilter capabilities() {
    return new CapabilityReferenceFilter(null);
  }

  public static final class CapabilityReferenceFilter
      implements java.util.function.Predicate<CapabilityReference>, Predicate<CapabilityReference>
  {
    private final CapabilityType type;

    private final Map<String, String> properties;

    private CapabilityReferenceFilter(final CapabilityType type) {
      this(type, Collections.emptyMap());
    }

    private CapabilityReferenceFilter(final CapabilityType type, final Map<String, String> properties) {
      this.type = type;
      this.properties = properties;
    }

    public CapabilityReferenceFilter withType(final CapabilityType type) {
      return new CapabilityReferenceFilter(type, properties);
    }

    /**
     * Narrows to the capabilities whose property of the key names the repository.
     */
    public CapabilityReferenceFilter onRepository(final String key, final String repositoryId) {
      Map<String, String> narrowed = new HashMap<>(properties);
      narrowed.put(key, repositoryId);
      return new CapabilityReferenceFilter(type, narrowed);
    }

    @Override
    public boolean test(final CapabilityReference reference) {
      if (type != null && !type.equals(reference.context().type())) {
        return false;
      }
      for (Map.Entry<String, String> entry : properties.entrySet()) {
        if (!Objects.equals(entry.getValue(), reference.context().properties().get(entry.getKey()))) {
          return false;
        }
      }
      return true;
    }

    @Override
    public boolean apply(final CapabilityReference reference) {
      return test(reference);
    }
  }
}
