/*
 * Stand-in for the host's asset REST support: pages through a repository's assets, oldest first, keeping those
 * last updated within the given ISO-8601 bounds.
 */
package org.sonatype.nexus.repository.content.rest.internal.resources;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.selector.ContentAuthHelper;

public abstract class AssetsResourceSupport
{
  protected final ContentAuthHelper contentAuthHelper;

  protected AssetsResourceSupport(final ContentAuthHelper contentAuthHelper) {
    this.contentAuthHelper = contentAuthHelper;
  }

  protected List<FluentAsset> browseEager(
      final Repository repository,
      final String continuationToken,
      final int limit,
      final String newerThan,
      final String olderThan)
  {
    OffsetDateTime after = newerThan != null ? OffsetDateTime.parse(newerThan) : null;
    OffsetDateTime before = olderThan != null ? OffsetDateTime.parse(olderThan) : null;
    List<FluentAsset> page = new ArrayList<>();
    String token = continuationToken;
    Continuation<FluentAsset> batch;
    do {
      batch = repository.facet(ContentFacet.class).assets().browse(limit, token);
      for (FluentAsset asset : batch) {
        OffsetDateTime updated = asset.lastUpdated();
        if ((after == null || updated.isAfter(after)) && (before == null || updated.isBefore(before))) {
          page.add(asset);
          if (page.size() == limit) {
            return page;
          }
        }
      }
      token = batch.nextContinuationToken();
    }
    while (batch.size() == limit);
    return page;
  }
}
