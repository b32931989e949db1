/*
 * Stand-in for the host's raw format: the content of a raw repository (the stand-in has no raw repositories: no
 * recipe attaches it).
 */
package org.sonatype.nexus.content.raw;

import java.io.IOException;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.content.facet.ContentFacet;

@Facet.Exposed
public interface RawContentFacet
    extends ContentFacet
{
  boolean delete(String path) throws IOException;
}
