/*
 * Stand-in for the older host's capabilities: base of the typed configurations capabilities read
 * from their properties.
 */
package org.sonatype.nexus.capability.support;

public abstract class CapabilityConfigurationSupport
{
}
