package com.telralix.nexus.repository.nuget.datastore.internal;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Marks a repository as serving the NuGet V3 API (its service index at /index.json); it holds no state.
 */
@Component
@Facet.Exposed
@Scope("prototype")
public class NugetV3FormatFacet
    extends FacetSupport
{
}
