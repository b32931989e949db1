/*
 * Sums component and asset counts over a set of repositories, using only the ones that carry a
 * content facet. Both public counts share one helper that turns the iterable into a sequential
 * stream of facets. Because of that, they skip the same repositories and add the per-facet counts
 * as longs.
 */
package com.telralix.analytics.internal.service.datastore;

import com.telralix.analytics.internal.service.CommonQueryDataService;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

/**
 * Counts components and assets across the given repositories by way of their content facets.
 */
@Component
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class DatastoreCommonQueryDataService
    implements CommonQueryDataService
{
  @Override
  public long getComponentCount(final Iterable<Repository> repositories) {
    // An empty iterable, or one where no repository has a content facet, yields 0.
    return getContentFacets(repositories)
        .mapToLong(it -> it.components().count())
        .sum();
  }

  @Override
  public long getAssetCount(final Iterable<Repository> repositories) {
    return getContentFacets(repositories)
        .mapToLong(it -> it.assets().count())
        .sum();
  }

  private Stream<ContentFacet> getContentFacets(final Iterable<Repository> repositories) {
    // The optional lookup filters first, so facet() is only called on repositories where the facet
    // is present.
    return StreamSupport.stream(repositories.spliterator(), false)
        .filter(it -> it.optionalFacet(ContentFacet.class).isPresent())
        .map(it -> it.facet(ContentFacet.class));
  }
}
