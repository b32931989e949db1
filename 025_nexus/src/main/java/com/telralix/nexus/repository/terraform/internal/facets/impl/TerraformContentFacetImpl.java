/*
 * Stores Terraform assets by path and kind in the content store, and looks them up and deletes
 * them by that path. Incoming payloads are first ingested into a temporary blob that computes the
 * listed hashes. The payload-based put hands that blob to the TempBlob-based put, which attaches a
 * component and "terraform" format attributes only for module and provider kinds whose path yields
 * a name and version. The metadata put always attaches a component and marks the asset as cached.
 * writePolicy turns ALLOW_ONCE into ALLOW for the asset kinds in METADATA_AND_CONTENT_ASSET_KINDS,
 * so those assets can be overwritten while others stay write-once.
 */
package com.telralix.nexus.repository.terraform.internal.facets.impl;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.nexus.repository.terraform.internal.AssetKind;
import com.telralix.nexus.repository.terraform.internal.TerraformFormatAttributesExtractor;
import com.telralix.nexus.repository.terraform.internal.facets.TerraformContentFacet;
import com.telralix.nexus.repository.terraform.internal.util.TerraformPathParser;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.config.WritePolicy;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentAssetBuilder;
import org.sonatype.nexus.repository.content.fluent.FluentComponentBuilder;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.telralix.nexus.repository.terraform.internal.AssetKind.MODULE;
import static com.telralix.nexus.repository.terraform.internal.AssetKind.MODULE_METADATA;
import static com.telralix.nexus.repository.terraform.internal.AssetKind.MODULE_PACKAGE;
import static com.telralix.nexus.repository.terraform.internal.AssetKind.MODULE_VERSION;
import static com.telralix.nexus.repository.terraform.internal.AssetKind.MODULE_VERSIONS;
import static com.telralix.nexus.repository.terraform.internal.AssetKind.PROVIDER;
import static com.telralix.nexus.repository.terraform.internal.AssetKind.PROVIDER_METADATA;
import static com.telralix.nexus.repository.terraform.internal.AssetKind.PROVIDER_PACKAGE;
import static com.telralix.nexus.repository.terraform.internal.AssetKind.PROVIDER_SHA256;
import static com.telralix.nexus.repository.terraform.internal.AssetKind.PROVIDER_SHA256_SIG;
import static com.telralix.nexus.repository.terraform.internal.AssetKind.PROVIDER_VERSIONS;
import static com.telralix.nexus.repository.terraform.internal.AssetKind.WELL_KNOWN;
import static java.util.stream.Collectors.toSet;
import static org.sonatype.nexus.common.hash.HashAlgorithm.MD5;
import static org.sonatype.nexus.common.hash.HashAlgorithm.SHA1;
import static org.sonatype.nexus.common.hash.HashAlgorithm.SHA256;
import static org.sonatype.nexus.common.hash.HashAlgorithm.SHA512;

/**
 * Content facet for proxy, group and hosted repositories
 */
@Component
@Qualifier("terraform")
@Scope("prototype")
public class TerraformContentFacetImpl
    extends ContentFacetSupport
    implements TerraformContentFacet
{
  /**
   * Holds enum names rather than AssetKind values because writePolicy checks the String returned
   * by Asset.kind(). An asset whose stored kind is missing from this set keeps the configured
   * policy.
   */
  private static final Set<String> METADATA_AND_CONTENT_ASSET_KINDS = Stream.of(
          WELL_KNOWN,
          PROVIDER_VERSIONS,
          PROVIDER_METADATA,
          PROVIDER,
          PROVIDER_PACKAGE,
          PROVIDER_SHA256,
          PROVIDER_SHA256_SIG,
          MODULE_VERSIONS,
          MODULE_VERSION,
          MODULE_METADATA,
          MODULE_PACKAGE
      )
      .map(Enum::name)
      .collect(toSet());

  /**
   * Used by both component-creating put paths to build the map stored under the "terraform"
   * attribute key.
   */
  private final TerraformFormatAttributesExtractor formatAttributesExtractor;

  /**
   * Used only by the TempBlob put to derive name, version, namespace and provider from the request
   * path.
   */
  private final TerraformPathParser pathParser;

  /**
   * With prototype scope, Spring builds a new instance for each lookup or injection rather than
   * sharing one.
   */
  @Inject
  public TerraformContentFacetImpl(
      @Qualifier("terraform") final FormatStoreManager formatStoreManager,
      final TerraformFormatAttributesExtractor formatAttributesExtractor,
      final TerraformPathParser pathParser)
  {
    super(formatStoreManager);
    this.formatAttributesExtractor = formatAttributesExtractor;
    this.pathParser = pathParser;
  }

  @Override
  public Optional<FluentAsset> get(final String path) {
    // Empty when nothing is stored at exactly this path.
    return assets()
        .path(path)
        .find();
  }

  @Override
  public FluentAsset put(final String path, final Payload payload, final AssetKind assetKind) throws IOException {
    // The temporary blob is closed when the delegated put returns or throws.
    try (final TempBlob tempBlob = blobs().ingest(payload, Arrays.asList(MD5, SHA1, SHA256, SHA512))) {
      return put(path, tempBlob, assetKind);
    }
  }

  /**
   * Stores metadata proxied directly from Terraform repositories.
   *
   * @param path the asset path
   * @param name the name of the component
   * @param version the version of the component
   * @param content the content payload
   * @return a Content object
   * @throws IOException if the content cannot be stored
   */
  @Override
  public Content put(final String path, final String name, final String version, final Payload content)
      throws IOException
  {
    try (final TempBlob blob = blobs().ingest(content, TerraformContentFacet.HASHING)) {

      // Get asset kind from file name and path, falling back to PROVIDER_METADATA
      final AssetKind detectedAssetKind = AssetKind.getAssetKindByFileNameAndPath(name, path);
      // A null detection result falls back to PROVIDER_METADATA, so the asset is still stored
      // under a kind.
      final AssetKind assetKind = detectedAssetKind != null ? detectedAssetKind : PROVIDER_METADATA;

      final NestedAttributesMap formatAttributes =
          formatAttributesExtractor.extractAttributes(path, name, version, assetKind);

      // Unlike the TempBlob put, this path always gets or creates a component from the given name
      // and version. It marks the saved asset as cached against the original payload before
      // returning its downloadable Content.
      return assets()
          .path(path)
          .kind(assetKind.name())
          .component(components()
              .name(name)
              .version(version)
              .getOrCreate())
          .blob(blob)
          .attributes("terraform", formatAttributes.backing())
          .save()
          .markAsCached(content)
          .download();
    }
  }

  @Override
  public boolean delete(final String path) {
    // Returns false when no asset exists at the path; otherwise it returns the result of
    // FluentAsset.delete.
    return assets()
        .path(path)
        .find()
        .map(FluentAsset::delete)
        .orElse(false);
  }

  @Override
  public WritePolicy getConfiguredWritePolicy() {
    // Returns the configured policy without the per-kind relaxation that writePolicy applies.
    return super.getConfiguredWritePolicy();
  }

  @Override
  protected WritePolicy writePolicy(final Asset asset) {
    final WritePolicy configuredWritePolicy = super.writePolicy(asset);

    // Only ALLOW_ONCE is relaxed; any other configured policy is returned unchanged. For example,
    // ALLOW_ONCE with kind "MODULE_PACKAGE" yields ALLOW, while ALLOW_ONCE with a kind outside the
    // set stays ALLOW_ONCE.
    if (WritePolicy.ALLOW_ONCE == configuredWritePolicy) {
      final String assetKind = asset.kind();
      if (isMetadataOrContentAsset(assetKind)) {
        return WritePolicy.ALLOW;
      }
    }

    return configuredWritePolicy;
  }

  /**
   * Method that checks if assetKind is a module/provider metadata or content asset.
   * <p>
   * Note that the checks performed in this method are for only some of the assets kinds
   * that would be eligible for overwrites on hosted repositories.
   * <p>
   * Other assets that are not included in these checks should remain immutable on hosted repositories
   * by consequence of ALLOW_ONCE write policy
   */
  @VisibleForTesting
  boolean isMetadataOrContentAsset(final String assetKind) {
    // An asset with no kind is treated as not overwritable.
    if (assetKind == null) {
      return false;
    }

    return METADATA_AND_CONTENT_ASSET_KINDS.contains(assetKind);
  }

  @Override
  public FluentAsset put(final String path, final TempBlob tempBlob, final AssetKind assetKind) throws IOException {
    // The builder starts from the path alone, so the asset is still saved with its kind and blob
    // when the path cannot be parsed.
    final FluentAssetBuilder assetBuilder = assets().path(path);
    // Always set the asset kind
    assetBuilder.kind(assetKind.name());

    final Optional<TerraformPathParser.ParsedPath> parsedPathOpt = pathParser.parse(path);

    // Assets of kinds that shouldCreateComponent rejects get no component and no format
    // attributes.
    if (parsedPathOpt.isPresent() && shouldCreateComponent(assetKind)) {
      final TerraformPathParser.ParsedPath parsedPath = parsedPathOpt.get();
      final String name = parsedPath.getName();
      final String version = parsedPath.getVersion();

      // If either name or version is null, the asset is saved without a component or attributes.
      if (name != null && version != null) {
        // Extract attributes based on the path and asset kind
        final NestedAttributesMap formatAttributes =
            formatAttributesExtractor.extractAttributes(path, name, version, assetKind);

        // For modules, include namespace and provider in component name
        final String componentName;
        // For example, namespace "acme", name "vpc" and provider "aws" give "acme/vpc/aws" for
        // MODULE or MODULE_PACKAGE. If namespace or provider is null, the bare "vpc" is used, and
        // provider kinds always use the bare name.
        if ((assetKind == MODULE_PACKAGE || assetKind == MODULE) &&
            parsedPath.getNamespace() != null && parsedPath.getProvider() != null) {
          componentName = parsedPath.getNamespace() + "/" + name + "/" + parsedPath.getProvider();
        }
        else {
          componentName = name;
        }

        // Create or get component with appropriate name and version
        final FluentComponentBuilder componentBuilder = components()
            .name(componentName)
            .version(version);

        // Only provider kinds record the namespace as a separate component field, since module
        // component names already embed it.
        if (parsedPath.getNamespace() != null  && (assetKind == PROVIDER || assetKind == PROVIDER_PACKAGE)) {
          componentBuilder.namespace(parsedPath.getNamespace());
        }

        componentBuilder.kind(assetKind.name());

        assetBuilder.component(componentBuilder.getOrCreate());

        // Add format specific attributes
        assetBuilder.attributes("terraform", formatAttributes.backing());
      }
    }

    // The caller still owns tempBlob and must close it after this returns.
    return assetBuilder
        .blob(tempBlob)
        .save();
  }

  /**
   * Returns true only for MODULE_PACKAGE, PROVIDER_PACKAGE, MODULE and PROVIDER; any other kind,
   * including null, returns false.
   */
  boolean shouldCreateComponent(AssetKind assetKind) {
    if (assetKind != MODULE_PACKAGE && assetKind != PROVIDER_PACKAGE && assetKind != MODULE && assetKind != PROVIDER) {
      return false;
    }

    return true;
  }
}
