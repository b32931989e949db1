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

  /**
   * The repository's attributes as stored (changes to the map are kept only through the methods below).
   */
  org.sonatype.nexus.common.collect.NestedAttributesMap attributes();

  org.sonatype.nexus.common.collect.NestedAttributesMap attributes(String key);

  /**
   * Stores the repository attribute.
   */
  ContentFacet withAttribute(String key, Object value);

  /**
   * Changes the repository attribute and stores the change.
   */
  ContentFacet attributes(org.sonatype.nexus.repository.content.AttributeOperation change, String key, Object value);
}
