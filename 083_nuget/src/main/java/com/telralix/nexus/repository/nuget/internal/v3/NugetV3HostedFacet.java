/*
 * Declares the read operations a hosted NuGet v3 repository exposes: the versions of a package,
 * the stored content of one package version, and the content addressed by a request context.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import com.telralix.nexus.repository.nuget.v3.models.AvailableVersions;

import java.io.IOException;
import java.util.Optional;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;

/**
 * Hosted repository facet
 */
@Facet.Exposed
public interface NugetV3HostedFacet
    extends Facet
{
  AvailableVersions getPackageVersions(final String packageId);

  Optional<Content> getAssetContent(String packageId, String packageVersion);


  /**
   * May return null, so callers must check before using the result.
   */
  @Nullable
  Content getItem(Context context) throws IOException;
}
