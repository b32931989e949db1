/*
 * Stand-in for the host's asset REST support: pages through a repository's assets. The stand-in repositories
 * have no content store, so they hold no assets.
 */
package org.sonatype.nexus.repository.content.rest.internal.resources;

import java.util.List;

import org.sonatype.nexus.repository.Repository;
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
    return List.of();
  }
}
