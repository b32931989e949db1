/*
 * Stand-in for the host's REST model: wraps each new REST form of a component in a decorator.
 */
package org.sonatype.nexus.repository.rest.api;

public interface ComponentXODecorator
{
  ComponentXO decorate(ComponentXO componentXO);
}
