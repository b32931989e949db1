package com.telralix.nexus.tags.api;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Singleton;

import org.sonatype.nexus.repository.rest.api.ComponentXO;
import org.sonatype.nexus.repository.rest.api.ComponentXODecorator;
import org.springframework.stereotype.Component;

/**
 * Makes the REST form of every component a {@link TagComponentXO}, which the search and components resource
 * extensions fill with the component's tags.
 */
@ConditionalOnEdition(pro = true, cloud = true)
@Component
@Singleton
public class TagComponentXODecorator
    implements ComponentXODecorator
{
  @Override
  public ComponentXO decorate(final ComponentXO componentXO) {
    return new TagComponentXO(componentXO);
  }
}
