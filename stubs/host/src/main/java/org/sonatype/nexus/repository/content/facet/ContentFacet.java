/*
 * Stand-in for the host's content facet: a repository's assets, components and blobs.
 */
package org.sonatype.nexus.repository.content.facet;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.content.fluent.FluentAssets;
import org.sonatype.nexus.repository.content.fluent.FluentBlobs;
import org.sonatype.nexus.repository.content.fluent.FluentComponents;

@Facet.Exposed
public interface ContentFacet
    extends Facet
{
  FluentAssets assets();

  FluentComponents components();

  FluentBlobs blobs();

  int contentRepositoryId();
}
