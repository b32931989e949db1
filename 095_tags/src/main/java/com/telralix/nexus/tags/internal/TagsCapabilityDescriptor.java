package com.telralix.nexus.tags.internal;

import java.util.Map;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import org.sonatype.nexus.capability.CapabilityDescriptor;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.capability.CapabilityType;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import static org.sonatype.nexus.capability.CapabilityReferenceFilterBuilder.capabilities;

/**
 * Describes the tags capability. It is added by {@link TagsCapabilityBooter}, not by users, and there is one.
 */
@ConditionalOnEdition(pro = true, cloud = true)
@Component
@Qualifier(TagsCapability.TYPE_ID)
@Singleton
public class TagsCapabilityDescriptor
    implements CapabilityDescriptor
{
  private final Provider<CapabilityRegistry> capabilityRegistry;

  @Inject
  public TagsCapabilityDescriptor(final Provider<CapabilityRegistry> capabilityRegistry) {
    this.capabilityRegistry = capabilityRegistry;
  }

  @Override
  public CapabilityType type() {
    return TagsCapability.TYPE;
  }

  @Override
  public boolean isExposed() {
    return false;
  }

  /**
   * A new tags capability duplicates any there is; an existing one (with an id) duplicates a second one.
   */
  @Override
  public boolean isDuplicated(final String id, final Map<String, String> properties) {
    int count = capabilityRegistry.get().get(capabilities().withType(TagsCapability.TYPE).includeNotExposed()).size();
    return id == null ? count > 0 : count > 1;
  }
}
