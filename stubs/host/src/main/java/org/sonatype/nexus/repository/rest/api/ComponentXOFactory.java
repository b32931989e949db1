/*
 * Stand-in for the host's REST model: makes the REST form of a component, wrapped by every decorator bean.
 */
package org.sonatype.nexus.repository.rest.api;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ComponentXOFactory
{
  private final List<ComponentXODecorator> decorators;

  public ComponentXOFactory(final List<ComponentXODecorator> decorators) {
    this.decorators = decorators;
  }

  public ComponentXO createComponentXO() {
    ComponentXO componentXO = new DefaultComponentXO();
    for (ComponentXODecorator decorator : decorators) {
      componentXO = decorator.decorate(componentXO);
    }
    return componentXO;
  }
}
