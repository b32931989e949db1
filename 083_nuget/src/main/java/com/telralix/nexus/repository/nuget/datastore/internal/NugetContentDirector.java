/*
 * Lets NuGet components move between repositories with no restrictions, and updates the
 * destination's aggregate package information after each move. The three allow checks return true
 * whatever the component or repository. Only afterMove does any work: it calls the shared
 * NugetMaintainAggregateInfo helper for the destination and returns the same component it
 * received.
 */
package com.telralix.nexus.repository.nuget.datastore.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.director.ContentDirector;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * {@link ContentDirector} for Nuget repositories.
 */
@Component
@Qualifier("nuget")
@Scope(ConfigurableBeanFactory.SCOPE_SINGLETON)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetContentDirector
    implements ContentDirector
{
  private final NugetMaintainAggregateInfo nugetMaintainAggregateInfo;

  @Autowired
  public NugetContentDirector(final NugetMaintainAggregateInfo nugetMaintainAggregateInfo) {
    // The helper is required at construction, so afterMove can call it without a null check.
    this.nugetMaintainAggregateInfo = checkNotNull(nugetMaintainAggregateInfo);
  }

  @Override
  public boolean allowMoveTo(final Repository destination) {
    return true;
  }

  @Override
  public boolean allowMoveTo(final FluentComponent component, final Repository destination) {
    return true;
  }

  @Override
  public boolean allowMoveFrom(final Repository source) {
    return true;
  }

  @Override
  public org.sonatype.nexus.repository.content.Component afterMove(
      final org.sonatype.nexus.repository.content.Component component,
      final Repository destination)
  {
    // This runs once the component is already in the destination, so the recomputed aggregate data
    // includes it; this method does not refresh the source repository.
    nugetMaintainAggregateInfo.maintainAggregateInfo(destination, component);
    return component;
  }
}
