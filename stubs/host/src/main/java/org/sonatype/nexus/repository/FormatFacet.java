/*
 * Stand-in for the host's format facet: the sub-format of a repository (a variant of its format), once marked.
 */
package org.sonatype.nexus.repository;

import javax.annotation.Nullable;

@Facet.Exposed
public interface FormatFacet
    extends Facet
{
  /**
   * Notes that the repository serves its sub-format.
   */
  void markSubFormat();

  @Nullable
  String getSubFormat();
}
