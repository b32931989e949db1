/*
 * Makes the tags capability available at boot, only in the pro and cloud editions, by handing its
 * type to the superclass's maybeAddCapability helper. The helper decides whether the capability is
 * added.
 */
package com.telralix.nexus.tags.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Singleton;

import org.sonatype.nexus.capability.CapabilityBooterSupport;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.springframework.stereotype.Component;

@ConditionalOnEdition(pro = true, cloud = true)
@Component
@Singleton
class TagsCapabilityBooter
    extends CapabilityBooterSupport
{
  @Override
  protected void boot(final CapabilityRegistry capabilityRegistry) throws Exception {
    // The true and the two nulls are passed straight through, so their meaning is set by
    // CapabilityBooterSupport.
    maybeAddCapability(capabilityRegistry, TagsCapability.TYPE, true, null, null);
  }
}
