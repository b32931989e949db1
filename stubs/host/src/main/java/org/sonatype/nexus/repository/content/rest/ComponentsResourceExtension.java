/*
 * Stand-in for the host's components REST API: adds to the REST form of a stored component.
 */
package org.sonatype.nexus.repository.content.rest;

import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.rest.api.ComponentXO;

public interface ComponentsResourceExtension
{
  ComponentXO updateComponentXO(ComponentXO componentXO, FluentComponent component);
}
