/*
 * Stand-in for the host's capability descriptor registry: the descriptors the plugins provide as beans.
 */
package org.sonatype.nexus.capability;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class CapabilityDescriptorRegistry
{
  private final List<CapabilityDescriptor> descriptors;

  public CapabilityDescriptorRegistry(final List<CapabilityDescriptor> descriptors) {
    this.descriptors = descriptors;
  }

  public CapabilityDescriptor get(final CapabilityType type) {
    return descriptors.stream().filter(descriptor -> descriptor.type().equals(type)).findFirst().orElse(null);
  }

  public CapabilityDescriptor[] getAll() {
    return descriptors.toArray(new CapabilityDescriptor[0]);
  }
}
