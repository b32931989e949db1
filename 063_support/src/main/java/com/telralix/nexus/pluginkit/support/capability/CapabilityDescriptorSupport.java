package com.telralix.nexus.pluginkit.support.capability;

/**
 * Base of the plugin-kit capability descriptors: the host's descriptor support, with its
 * validators and templates found beside the descriptor's class.
 */
public abstract class CapabilityDescriptorSupport
    extends org.sonatype.nexus.capability.support.CapabilityDescriptorSupport
{
}
