/*
 * Stores and serves packages of a NuGet hosted repository through the attached NugetContentFacet.
 * An upload, whether a temp blob or a hard-linked existing blob, is keyed by the "ID" parameter
 * and the normalized, checked version. It carries component attributes and asset attributes taken
 * from the same parameters, with fresh timestamps and zeroed download counters added. Reads look
 * up the asset by id and version. They count an asset as present only when it has a blob, and they
 * normalize the asked version the same way, so a lookup can find what put stored. The Clock is the
 * only state the facet keeps, and it is used only to stamp uploads.
 */
package com.telralix.nexus.repository.nuget.datastore.internal;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import com.telralix.nexus.repository.nuget.NugetPackageCoords;
import com.telralix.nexus.repository.nuget.datastore.ContentNugetV3HostedFacet;
import com.telralix.nexus.repository.nuget.datastore.NugetContentFacet;
import com.telralix.nexus.repository.nuget.datastore.internal.v2.NugetV2ODataUtils;
import com.telralix.nexus.repository.nuget.internal.NugetDataUtils;
import com.telralix.nexus.repository.nuget.internal.NugetHandlerUtils;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3SemVerComparator;
import com.telralix.nexus.repository.nuget.odata.ODataFeedUtils;
import com.telralix.nexus.repository.nuget.v3.models.AvailableVersions;

import com.google.common.hash.HashCode;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.common.time.Clock;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Hosted packages: a package is stored with its .nuspec metadata as the asset's "nuget" attributes (published
 * now, no downloads yet), and served by id and version (case aside).
 */
@Component
@Scope("prototype")
public class ContentNugetV3HostedFacetImpl
    extends FacetSupport
    implements ContentNugetV3HostedFacet
{
  /**
   * Source of the single timestamp written into the created, published and last_updated attributes
   * of each upload.
   */
  private final Clock clock;

  @Autowired
  public ContentNugetV3HostedFacetImpl(final Clock clock) {
    this.clock = clock;
  }

  @Override
  public Content put(final Map<String, String> parameters, final TempBlob tempBlob) {
    // Stores the package, then answers with the stored asset's content through download().
    return facet(NugetContentFacet.class).putPackage(parameters.get("ID"), version(parameters), tempBlob,
        NugetV2ODataUtils.extractComponentFormatAttributes(parameters), assetAttributes(parameters)).download();
  }

  @Override
  public Content hardLinkPut(final Map<String, String> parameters, final Blob blob,
                             final Map<HashAlgorithm, HashCode> hashes)
  {
    // Same attributes as put, but the package is an existing blob that is linked with the given
    // hashes rather than copied from a temp blob.
    return facet(NugetContentFacet.class).putHardlinkPackage(parameters.get("ID"), version(parameters), blob,
        NugetV2ODataUtils.extractComponentFormatAttributes(parameters), assetAttributes(parameters), hashes)
        .download();
  }

  /**
   * The versions of the package that have content, lower case, in version order.
   */
  @Override
  public AvailableVersions getPackageVersions(final String packageId) {
    AvailableVersions versions = new AvailableVersions();
    // A component with no asset holding a blob is skipped, so versions whose content is gone are
    // not listed. If nothing matches, the list keeps whatever the new AvailableVersions starts
    // with.
    facet(NugetContentFacet.class).findComponents(packageId).stream()
        .filter(component -> component.assets().stream().anyMatch(asset -> asset.blob().isPresent()))
        .map(component -> component.version().toLowerCase(Locale.ENGLISH))
        .sorted(NugetV3SemVerComparator.INSTANCE)
        .forEach(versions.getVersions()::add);
    return versions;
  }

  @Override
  public Optional<Content> getAssetContent(final String packageId, final String packageVersion) {
    NugetContentFacet content = facet(NugetContentFacet.class);
    // The version is normalized as put normalizes it. When normalization yields nothing, the raw
    // string is tried instead.
    String version = NugetDataUtils.buildNormalizeVersion(packageVersion).orElse(packageVersion);
    // An asset without a blob gives an empty result, the same as a missing asset.
    return content.findAsset(packageId, version)
        .filter(asset -> asset.blob().isPresent())
        .flatMap(content::download);
  }

  @Nullable
  @Override
  public Content getItem(final Context context) throws IOException {
    NugetPackageCoords coords = NugetHandlerUtils.getPackageCoordinates(context);
    // Id and version come from the request's route tokens. A package that is absent or has no blob
    // gives null.
    return getAssetContent(coords.getId(), coords.getVersion()).orElse(null);
  }

  private static String version(final Map<String, String> parameters) {
    // The version is normalized before it is checked, so the stored version is the normalized
    // form.
    return NugetDataUtils.checkVersion(NugetDataUtils.normalizeVersion(parameters));
  }

  private Map<String, Object> assetAttributes(final Map<String, String> parameters) {
    // The extracted attributes are copied into a new map, so the puts below change only the copy.
    Map<String, Object> attributes = new HashMap<>(NugetV2ODataUtils.extractAssetFormatAttributes(parameters));
    // A single reading of the clock, so created, published and last_updated all hold the same
    // value.
    String now = ODataFeedUtils.datetime(clock.millis());
    attributes.put("created", now);
    attributes.put("published", now);
    attributes.put("last_updated", now);
    attributes.put("download_count", 0);
    attributes.put("version_download_count", 0);
    // Runs after the timestamps and counters are in the map, so whatever it derives can use them.
    NugetV2ODataUtils.updateDerivedTextFields(attributes);
    return attributes;
  }
}
