/*
 * Stores, finds and deletes NuGet packages and their metadata in a repository's content store.
 * Uploading a package ingests the payload into a temp blob and reuses or creates the component by
 * id and version, using a case-insensitive lookup first. The blob is then attached to the
 * component's first asset, or to a new asset at the path built by NugetPackageCoords. V2 OData
 * metadata entries become "nuget" attributes on a component and on an asset that has no blob.
 * Their download counts and dates depend on whether the repository is hosted and whether the
 * component already existed. Package writes, hardlink writes and V2 metadata writes all end with a
 * call to NugetMaintainAggregateInfo.
 */
package com.telralix.nexus.repository.nuget.datastore.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.hash.HashCode;
import com.telralix.nexus.repository.nuget.NugetPackageCoords;
import com.telralix.nexus.repository.nuget.datastore.NugetAssetUtils;
import com.telralix.nexus.repository.nuget.datastore.NugetContentFacet;
import com.telralix.nexus.repository.nuget.datastore.internal.v2.NugetV2ODataUtils;
import com.telralix.nexus.repository.nuget.datastore.store.NugetAssetStore;
import com.telralix.nexus.repository.nuget.datastore.store.NugetComponentStore;
import com.telralix.nexus.repository.nuget.internal.NugetDataUtils;
import com.telralix.nexus.repository.nuget.odata.NugetPackageUtils;
import com.telralix.nexus.repository.nuget.odata.ODataTemplates;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

import lombok.SneakyThrows;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.common.entity.Continuations;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.common.time.Clock;
import org.sonatype.nexus.repository.MissingBlobException;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.AttributeOperation;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.content.maintenance.ContentMaintenanceFacet;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;
import org.sonatype.nexus.repository.content.utils.FormatAttributesUtils;
import org.sonatype.nexus.repository.types.HostedType;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * A specialization of the {@link ContentFacet} for Nuget content.
 */
@Component
@Qualifier("nuget")
@Scope(SCOPE_PROTOTYPE)
public class NugetContentFacetImpl
    extends ContentFacetSupport
    implements NugetContentFacet
{
  /**
   * Supplies the "created" and "published" timestamps that setV2DerivedAttributes stamps on new
   * components in hosted repositories.
   */
  private final Clock clock;

  /**
   * Shared helper that recomputes aggregate package data after writes; putPackage also asks it
   * whether a version is a prerelease.
   */
  private final NugetMaintainAggregateInfo nugetMaintainAggregateInfo;

  @Autowired
  protected NugetContentFacetImpl(
      @Qualifier("nuget")
      final FormatStoreManager formatStoreManager,
      final NugetMaintainAggregateInfo nugetMaintainAggregateInfo,
      final Clock clock) {
    super(formatStoreManager);
    this.nugetMaintainAggregateInfo = checkNotNull(nugetMaintainAggregateInfo);
    this.clock = checkNotNull(clock);
  }

  @Override
  public Optional<Content> get(final String packageId, final String version) throws IOException {
    checkNotNull(packageId);
    checkNotNull(version);
    // Returns the content of the first asset of the component matched case-insensitively; the
    // result is empty if there is no such component or it has no assets.
    return findAsset(packageId, version).map(FluentAsset::download);
  }

  @Override
  @SneakyThrows
  public FluentAsset putPackage(final String packageId, final String version, final Payload payload) {
    checkNotNull(packageId);
    checkNotNull(version);
    // The blob is hashed with NugetPackageUtils.HASH_ALGORITHMS, and try-with-resources closes the
    // temp blob once the asset has been saved.
    try (TempBlob blob = blobs().ingest(payload, NugetPackageUtils.HASH_ALGORITHMS)) {
      Map<String, String> formatAttributes = ImmutableMap.of("id", packageId, "version", version);
      // The is_prerelease flag is derived from the version string alone.
      Map<String, Object> assetAttributes = Collections.singletonMap("is_prerelease", nugetMaintainAggregateInfo.isPreRelease(version));
      return putPackage(packageId, version, blob, formatAttributes, assetAttributes).markAsCached(payload);
    }
  }

  @Override
  public FluentAsset putPackage(
      final String packageId,
      final String version,
      final TempBlob tempBlob,
      final Map<String, String> componentAttributes,
      final Map<String, Object> assetAttributes) {
    // An existing component found case-insensitively is reused. For example, a request for
    // "newtonsoft.json" that matches a stored "Newtonsoft.Json" builds its asset path from the
    // stored name on the next line, not from the request's casing.
    FluentComponent component = findGetCreateComponent(packageId, version, componentAttributes);
    String assetName = new NugetPackageCoords(component.name(), component.version()).toPath();
    // Aggregate data is refreshed only after the asset holds the blob, so the refresh sees the new
    // package.
    FluentAsset asset = getOrCreatePackageAsset(assetName, component, assetAttributes, tempBlob);
    nugetMaintainAggregateInfo.maintainAggregateInfo(repository(), component);
    return asset;
  }

  @Override
  public FluentAsset putHardlinkPackage(
      final String packageId,
      final String version,
      final Blob assetBlob,
      final Map<String, String> componentAttributes,
      final Map<String, Object> assetAttributes,
      final Map<HashAlgorithm, HashCode> checksums)
  {
    // Same flow as putPackage, except that an existing Blob with precomputed checksums is linked
    // in place of an ingested temp blob.
    FluentComponent component = findGetCreateComponent(packageId, version, componentAttributes);
    String assetName = new NugetPackageCoords(component.name(), component.version()).toPath();
    // Unlike getOrCreatePackageAsset, this always goes through a path-based save rather than
    // reusing the component's first asset.
    FluentAsset asset = hardlinkCreateAsset(assetName, component, assetAttributes, assetBlob, checksums);
    nugetMaintainAggregateInfo.maintainAggregateInfo(repository(), component);
    return asset;
  }

  @Override
  @SneakyThrows
  public FluentAsset putMetadata(final String assetPath, final Payload payload) {
    checkNotNull(payload);
    checkNotNull(assetPath);
    // The last-modified time is set on the payload before ingestion; payloads that are not Content
    // are left unchanged.
    setContentLastModified(payload);
    try (TempBlob tempBlob = blobs().ingest(payload, NugetPackageUtils.HASH_ALGORITHMS)) {
      // Metadata assets are stored only by path, with no component, and no aggregate refresh
      // follows.
      return assets().path(assetPath).blob(tempBlob).save().markAsCached(payload);
    }
  }

  @Override
  public boolean delete(final String packageId, final String version) throws IOException {
    checkNotNull(packageId);
    checkNotNull(version);
    // Deletion goes through the repository's ContentMaintenanceFacet rather than directly through
    // the stores.
    ContentMaintenanceFacet maintenanceFacet = getRepository().facet(ContentMaintenanceFacet.class);
    // Returns true only if a component was found and at least one path was deleted; a matching
    // component whose deletion removes no paths still yields false.
    return findComponent(packageId, version)
        .map(maintenanceFacet::deleteComponent)
        .map(deletedPaths -> !deletedPaths.isEmpty())
        .orElse(Boolean.FALSE);
  }

  @Override
  public Iterable<FluentComponent> findComponents() {
    // Lazily pages through components using continuation tokens instead of loading them all at
    // once.
    return Continuations.iterableOf(components()::browse);
  }

  @Override
  public Iterable<Asset> findAssets() {
    NugetAssetStore nugetAssetStore = (NugetAssetStore) stores().assetStore;
    // Each page asks the NuGet asset store for up to limit assets of this content repository,
    // resuming from the previous continuation token.
    return Continuations.iterableOf((limit, continuationToken) -> nugetAssetStore
        .browseAssets(contentRepositoryId(), continuationToken, null, null, null, limit));
  }

  @Override
  public List<FluentComponent> findComponents(final String packageId) {
    checkNotNull(packageId);
    NugetComponentStore nugetComponentStore = (NugetComponentStore) stores().componentStore;
    // Matches packageId case-insensitively and wraps each raw component in its fluent form so
    // callers can act on it.
    return nugetComponentStore.findComponentsCaseInsensitive(getRepository(), packageId).stream()
        .map(component -> components().with(component))
        .collect(Collectors.toList());
  }

  @Override
  public Iterable<Asset> findAssetsByComponentName(final String packageId) {
    NugetAssetStore nugetAssetStore = (NugetAssetStore) stores().assetStore;
    return Continuations.iterableOf((limit, continuationToken) -> nugetAssetStore
        .findAssetsByComponentName(getRepository(), packageId, limit, continuationToken));
  }

  @Override
  public Optional<FluentComponent> findComponent(final String packageId, final String version) {
    checkNotNull(packageId);
    checkNotNull(version);
    NugetComponentStore nugetComponentStore = (NugetComponentStore) stores().componentStore;
    // If several components match ignoring case, findAny leaves unspecified which one is returned.
    return nugetComponentStore.findComponentsCaseInsensitive(getRepository(), packageId, version).stream()
        .map(component -> components().with(component))
        .findAny();
  }

  @Override
  public Optional<FluentAsset> findAsset(final String packageId, final String version) {
    checkNotNull(packageId);
    checkNotNull(version);
    return findComponent(packageId, version)
        .map(FluentComponent::assets)
        .map(Collection::stream)
        .flatMap(Stream::findFirst);
  }

  @Override
  public Optional<FluentAsset> findAsset(final String assetPath) {
    checkNotNull(assetPath);
    return assets().path(assetPath).find();
  }

  @Override
  public Optional<FluentAsset> getServiceIndex() {
    // The service index lives at the fixed path "/index.json".
    return assets().path("/index.json").find();
  }

  @Override
  public void putV2Metadata(
      final Iterable<Map<String/*propertyName*/, String/*propertyValue*/>> metadata)
  {
    // Each entry is saved first, so the aggregate refresh below sees all of the new versions.
    for (Map<String, String> value : metadata) {
      putV2Metadata(value);
    }
    // This walks the Iterable a second time, so callers must pass one that can be iterated again.
    // Collecting the IDs into a set means each distinct package is refreshed once, even if the
    // batch has many versions of it.
    Set<String> packageIds = StreamSupport.stream(metadata.spliterator(), false)
        .map(it -> it.get("ID"))
        .collect(Collectors.toSet());
    nugetMaintainAggregateInfo.maintainAggregateInfo(getRepository(), packageIds);
  }

  @Override
  public Optional<Content> download(@Nullable final FluentAsset fluentAsset) {
    if (fluentAsset == null) {
      // A null asset is treated as "no content" rather than an error.
      return Optional.empty();
    }
    try {
      return Optional.of(fluentAsset.download());
    } catch (MissingBlobException e) {
      // The warning includes the stack trace only when debug logging is on; otherwise null is
      // passed as the last argument.
      log.warn("Unable to download content. Repository {} asset {}.",
          fluentAsset.repository().getName(),
          fluentAsset.path(),
          log.isDebugEnabled() ?  e : null);
      return Optional.empty();
    }
  }

  private FluentAsset putV2Metadata(
      final Map<String, String> metadata)
  {
    // An entry without an "ID" fails here with a NullPointerException.
    String id = Objects.requireNonNull(metadata.get("ID"));
    // The version is normalized from the metadata, then validated before any lookup.
    String version = NugetDataUtils.checkVersion(NugetDataUtils.normalizeVersion(metadata));
    Optional<FluentComponent> lookupComponent = findComponent(id, version);
    // Whether the component is new must be captured before the create-or-update step, because
    // afterwards a component always exists. This flag later decides the republishing logic.
    boolean isNewComponent = !lookupComponent.isPresent();
    FluentComponent componentMetadata = createOrUpdateV2MetadataComponent(metadata, lookupComponent);
    // For example, ID "Foo" and version "1.0.0" give "/Foo/1.0.0". This path uses the incoming ID
    // casing and is used only if a new asset has to be created.
    String assetPath = String.format("/%s/%s", id, version);
    return createOrUpdateV2MetadataAsset(assetPath, isNewComponent, componentMetadata, metadata);
  }

  private FluentComponent createOrUpdateV2MetadataComponent(
      final Map<String, String> metadata,
      final Optional<FluentComponent> fluentComponent)
  {
    String id = Objects.requireNonNull(metadata.get("ID"));
    String version = NugetDataUtils.checkVersion(NugetDataUtils.normalizeVersion(metadata));
    Map<String, String> componentFormatAttributes = NugetV2ODataUtils.extractComponentFormatAttributes(metadata);

    // An existing component has its "nuget" attributes replaced with the extracted ones; otherwise
    // a component is created with them.
    return fluentComponent.map(component -> component.withAttribute("nuget", componentFormatAttributes))
        .orElseGet(() -> getOrCreateComponent(id, version, componentFormatAttributes));
  }

  private FluentAsset createOrUpdateV2MetadataAsset(
      final String assetPath,
      final boolean isNewComponent,
      final FluentComponent component,
      final Map<String, String> metadata)
  {
    // The first existing asset is updated from its current format attributes; if there is none, a
    // new asset without a blob is saved at assetPath and linked to the component.
    return component.assets().stream().findFirst()
        .map(fluentAsset -> {
          Map<String, Object> currentAssetFormatAttribute = FormatAttributesUtils.getFormatAttributes(fluentAsset);
          Map<String, Object> newAssetFormatAttribute = buildV2AssetFormatAttribute(currentAssetFormatAttribute, metadata, isNewComponent);
          return fluentAsset.withAttribute("nuget", newAssetFormatAttribute);
        })
        .orElseGet(() -> {
          Map<String, Object> assetFormatAttribute = buildV2AssetFormatAttribute(Collections.emptyMap(), metadata, isNewComponent);
          return assets().path(assetPath)
              .component(component)
              .attributes("nuget", assetFormatAttribute)
              .save();
        });
  }

  private Map<String, Object> buildV2AssetFormatAttribute(
      final Map<String, Object> currentAssetFormatAttribute,
      @Nullable final Map<String, String> metadata,
      final boolean componentIsNew)
  {
    // Null metadata yields an empty attribute map.
    if(metadata == null) {
      return Collections.emptyMap();
    }
    // Works on a copy, so the map read from the stored asset is not modified in place.
    Map<String, Object> formatAttributes = new HashMap<>(currentAssetFormatAttribute);
    setV2DerivedAttributes(metadata, formatAttributes, !componentIsNew);
    // Attributes extracted from the metadata are written after the derived ones, so they win on
    // any key the two share.
    formatAttributes.putAll(NugetV2ODataUtils.extractAssetFormatAttributes(metadata));
    // Text fields derived from other values are recomputed last, from the fully merged map.
    NugetV2ODataUtils.updateDerivedTextFields(formatAttributes);
    return formatAttributes;
  }

  /**
   * Derives download counts and dates. For a new component in a hosted repository, both counts
   * become 0 and created and published become the clock's now. For a new component in any other
   * repository type, the counts come from DOWNLOADCOUNT and VERSIONDOWNLOADCOUNT through
   * parseIntOrZero, and the dates come from the incoming CREATED and PUBLISHED. When republishing,
   * the stored counts are left as they are and the dates come from the incoming metadata.
   */
  @VisibleForTesting
  void setV2DerivedAttributes(
      final Map<String, String> incomingMetadata,
      final Map<String, Object>  storedMetadata,
      final boolean republishing)
  {
    if(!republishing) {
      if (isRepoAuthoritative()) {
        storedMetadata.put("download_count", 0);
        storedMetadata.put("version_download_count", 0);
      }
      else {
        storedMetadata.put("download_count",
            NugetV2ODataUtils.parseIntOrZero(incomingMetadata.get("DOWNLOADCOUNT")));
        storedMetadata.put("version_download_count",
            NugetV2ODataUtils.parseIntOrZero(incomingMetadata.get("VERSIONDOWNLOADCOUNT")));
      }
    }
    // "now" comes from the injected clock and is used only for the hosted new-component case.
    Date now = new Date(clock.millis());
    if(!republishing && isRepoAuthoritative()) {
      storedMetadata.put("created", now);
      storedMetadata.put("published", now);
    }
    else {
      storedMetadata.put("created", ODataTemplates.toDate(incomingMetadata.get("CREATED")));
      storedMetadata.put("published", ODataTemplates.toDate(incomingMetadata.get("PUBLISHED")));
    }
    String lastUpdated = incomingMetadata.get("LASTUPDATED");
    // A missing LASTUPDATED falls back to the system time via new Date(), not to the injected
    // clock.
    storedMetadata.put("last_updated", lastUpdated == null ? new Date() : ODataTemplates.toDate(lastUpdated));
  }

  private boolean isRepoAuthoritative() {
    // Only a HostedType repository counts as authoritative; other repository types take counts and
    // dates from the incoming metadata.
    return getRepository().getType() instanceof HostedType;
  }

  /**
   * Sets the last modified time on an asset's content.
   */
  private void setContentLastModified(final Payload payload) {
    if (payload instanceof Content) {
      NugetAssetUtils.setLastModified((Content) payload);
    }
  }

  private FluentComponent findGetCreateComponent(final String packageId, final String version,
                                                 final Map<String, String> componentFormatAttributes) {
    // Tries the case-insensitive lookup first; only if it misses does getOrCreate run on the exact
    // name and version.
    return findComponent(packageId, version)
        .orElseGet(() -> getOrCreateComponent(packageId, version, componentFormatAttributes));
  }

  private FluentComponent getOrCreateComponent(
      final String packageId,
      final String version,
      final Map<String, String> componentFormatAttributes)
  {
    // The normalized version is computed by the format's normalizer service and stored next to the
    // raw version string.
    return components().name(packageId)
        .version(version)
        .normalizedVersion(
            versionNormalizerService().getNormalizedVersionByFormat(version, repository().getFormat()))
        .attributes("nuget", componentFormatAttributes)
        .getOrCreate();
  }

  private FluentAsset hardlinkCreateAsset(
      final String name,
      final FluentComponent component,
      final Map<String, Object> attributes,
      final Blob blob,
      final Map<HashAlgorithm, HashCode> checksums)
  {
    // Saves the asset at the given path with the linked blob and the caller's checksums, attached
    // to the component.
    return assets().path(name)
        .component(component)
        .attributes("nuget", attributes)
        .blob(blob, checksums)
        .save();
  }

  private FluentAsset getOrCreatePackageAsset(final String name,
                                              final FluentComponent component,
                                              final Map<String, Object> attributes,
                                              final TempBlob tempBlob) {
    // Reuses the component's first asset, overlaying the new "nuget" attributes onto the existing
    // ones and attaching the new blob; a new asset is created only when the component has none.
    return component.assets().stream().findFirst()
        .map(existingAsset -> existingAsset.attributes(AttributeOperation.OVERLAY, "nuget", attributes).attach(tempBlob))
        .orElseGet(() -> assets()
            .path(name)
            .component(component)
            .blob(tempBlob)
            .attributes("nuget", attributes)
            .save());
  }
}
