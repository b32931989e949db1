package com.telralix.nexus.repository.content.npm;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.content.facet.ContentFacet;

/**
 * The content of an npm repository: its package roots, components and tarballs. This server holds no npm recipe,
 * so no repository has it; the npm migrator is written against it.
 */
@Facet.Exposed
public interface NpmContentFacet
    extends ContentFacet
{
}
