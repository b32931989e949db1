/*
 * Stand-in for the older host's capabilities: checks the properties of a capability before they
 * are stored.
 */
package org.sonatype.nexus.plugins.capabilities;

import java.util.Map;

public interface Validator
{
  boolean isValid(Map<String, String> properties);
}
