package com.telralix.nexus.clm.internal.datastore;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.internal.QuarantineStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.telralix.nexus.clm.internal.AttributeUtils.tryParse;
import static com.telralix.nexus.clm.internal.util.RepositoryFormatUtil.getSha1sum;
import static com.telralix.nexus.clm.internal.util.RepositoryFormatUtil.getSha256sum;

/**
 * Utility for persisting/retrieving attributes associated with an asset being scanned by the CLM plugin.
 * The attributes are stored together with the evaluated hash of the asset. Thus, if the asset changes, the
 * attributes associated with the older asset are ignored.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(community = true, pro = true, cloud = true)
public class AssetAttributeStorage
    extends ComponentSupport
{
  /**
   * Every key lives in the asset's "firewall" attribute map. Most values are written as strings.
   */
  public static final String ASSET_AUDIT_TIMESTAMP_KEY = "auditAssetTimestamp";

  public static final String ASSET_EVALUATED_HASH_KEY = "evaluated-hash";

  public static final String ASSET_QUARANTINE_STATUS_KEY = "quarantine-status";

  private static final String LAST_SCAN_ID = "last-scan-id";

  private static final String CONTAINER_IMAGE_PUBLIC_ID = "container-image-public-id";

  private static final String CONTAINER_IMAGE_ID = "container-image-id";

  /**
   * Writes a new map holding only the timestamp and hash. This replaces the whole "firewall" map,
   * so quarantine status, scan id and container ids stored earlier are dropped.
   */
  public void setAuditTimestamp(final Repository repository, final Asset asset, final long timestamp) {
    Map<String, Object> attributes = new HashMap<>();
    attributes.put(ASSET_AUDIT_TIMESTAMP_KEY, Long.toString(timestamp));
    attributes.put(ASSET_EVALUATED_HASH_KEY, getEvaluatedHashForRepository(repository, asset));
    repository.facet(ContentFacet.class)
        .assets()
        .with(asset)
        .withAttribute("firewall", attributes);
  }

  @Nullable
  public Long getAuditTimestamp(final Asset asset) {
    // A value is trusted only while the stored evaluated hash equals the asset's current SHA-1.
    // Replacing the content at the same path therefore hides earlier results.
    if (Objects.equals(getSha1sum(asset), getEvaluatedHash(asset))) {
      // only return attribute when we have evaluated the current asset/hash
      return tryParse(getAttribute(asset, ASSET_AUDIT_TIMESTAMP_KEY), Long::valueOf);
    }

    // otherwise we don't have a record of being evaluated at all
    return null;
  }

  /**
   * Obtains the audit timestamp of the stored asset at the same path as the asset provided.
   * If the sha1 hashes of both assets do not match, then null will be returned.
   */
  @Nullable
  public Long reloadAuditTimestamp(final Repository repository, final Asset asset) {
    // Looks up the asset stored at this path, so values written after the given asset was loaded
    // are seen.
    Optional<FluentAsset> storedAsset =
        repository.facet(ContentFacet.class).assets().path(asset.path()).find();

    // Null when nothing is stored at the path, the stored SHA-1 differs from the given asset's, or
    // the stored asset has no valid audit record.
    return storedAsset
        .filter(candidate -> Objects.equals(getSha1sum(asset), getSha1sum(candidate)))
        .map(this::getAuditTimestamp)
        .orElse(null);
  }

  public void setQuarantineStatus(
      final Repository repository,
      final Asset asset,
      final QuarantineStatus quarantine,
      final @Nullable Long timestamp)
  {
    // Starts from the existing firewall attributes so other keys survive, unlike
    // setAuditTimestamp.
    NestedAttributesMap attributes = getFirewallAttributes(asset);
    attributes.set(ASSET_QUARANTINE_STATUS_KEY, quarantine.name());
    attributes.set(ASSET_EVALUATED_HASH_KEY, getEvaluatedHashForRepository(repository, asset));
    // A null timestamp keeps any timestamp already stored.
    if (timestamp != null) {
      attributes.set(ASSET_AUDIT_TIMESTAMP_KEY, timestamp.toString());
    }
    repository.facet(ContentFacet.class)
        .assets()
        .with(asset)
        .withAttribute("firewall", attributes.backing());
  }

  @Nullable
  public QuarantineStatus getQuarantineStatus(final Asset asset) {
    if (Objects.equals(getSha1sum(asset), getEvaluatedHash(asset))) {
      // only return attribute when we have evaluated the current asset/hash
      return tryParse(getAttribute(asset, ASSET_QUARANTINE_STATUS_KEY), QuarantineStatus::valueOf);
    }

    // otherwise we don't have a record of being evaluated at all
    return null;
  }

  /**
   * Obtains the quarantine status of the stored asset at the same path as the asset provided.
   * If the sha1 hashes of both assets do not match, then null will be returned.
   */
  @Nullable
  public QuarantineStatus reloadQuarantineStatus(final Repository repository, final Asset asset) {
    Optional<FluentAsset> storedAsset =
        repository.facet(ContentFacet.class).assets().path(asset.path()).find();

    if (storedAsset.isPresent() && Objects.equals(getSha1sum(asset), getSha1sum(storedAsset.get()))) {
      return getQuarantineStatus(storedAsset.get());
    }

    return null;
  }

  @Nullable
  public String getEvaluatedHash(final Asset asset) {
    return getAttribute(asset, ASSET_EVALUATED_HASH_KEY);
  }

  /**
   * The evaluated hash is not updated here. The scan id can only be read back while a hash stored
   * by an earlier audit or quarantine write still matches.
   */
  public void setLastScanId(final Repository repository, final Asset asset, final String scanId) {
    NestedAttributesMap attributes = getFirewallAttributes(asset);
    attributes.set(LAST_SCAN_ID, scanId);
    repository.facet(ContentFacet.class)
        .assets()
        .with(asset)
        .withAttribute("firewall", attributes.backing());
  }

  public String getLastScanId(final Asset asset) {
    if (Objects.equals(getSha1sum(asset), getEvaluatedHash(asset))) {
      // only return attribute when we have evaluated the current asset/hash
      return tryParse(getAttribute(asset, LAST_SCAN_ID), String::valueOf);
    }

    // otherwise we don't have a record of being evaluated at all
    return null;
  }

  /**
   * As with setLastScanId, the value is readable only once an evaluated hash matching the asset
   * has been stored.
   */
  public void setContainerImagePublicId(
      final Repository repository,
      final Asset asset,
      final String containerImagePublicId)
  {
    NestedAttributesMap attributes = getFirewallAttributes(asset);
    attributes.set(CONTAINER_IMAGE_PUBLIC_ID, containerImagePublicId);
    repository.facet(ContentFacet.class)
        .assets()
        .with(asset)
        .withAttribute("firewall", attributes.backing());
  }

  public String getContainerImagePublicId(final Asset asset) {
    if (Objects.equals(getSha1sum(asset), getEvaluatedHash(asset))) {
      // only return attribute when we have evaluated the current asset/hash
      return tryParse(getAttribute(asset, CONTAINER_IMAGE_PUBLIC_ID), String::valueOf);
    }

    // otherwise we don't have a record of being evaluated at all
    return null;
  }

  public void setContainerImageId(final Repository repository, final Asset asset, final String containerImageId) {
    NestedAttributesMap attributes = getFirewallAttributes(asset);
    attributes.set(CONTAINER_IMAGE_ID, containerImageId);
    repository.facet(ContentFacet.class)
        .assets()
        .with(asset)
        .withAttribute("firewall", attributes.backing());
  }

  public String getContainerImageId(final Asset asset) {
    if (Objects.equals(getSha1sum(asset), getEvaluatedHash(asset))) {
      // only return attribute when we have evaluated the current asset/hash
      return tryParse(getAttribute(asset, CONTAINER_IMAGE_ID), String::valueOf);
    }

    // otherwise we don't have a record of being evaluated at all
    return null;
  }

  private String getAttribute(final Asset asset, final String key) {
    return getFirewallAttributes(asset).get(key, String.class);
  }

  private NestedAttributesMap getFirewallAttributes(final Asset asset) {
    return asset.attributes().child("firewall");
  }

  /**
   * The format must equal "huggingface" exactly to use SHA-256. Objects.toString with a null
   * default stores null, not the text "null", when the checksum is missing.
   */
  private String getEvaluatedHashForRepository(final Repository repository, final Asset asset) {
    if (Objects.equals(repository.getFormat().getValue(), "huggingface")) {
      // Use SHA256 for Hugging Face repositories
      return Objects.toString(getSha256sum(asset), null);
    }

    // Default to SHA1 for all other repository formats
    return Objects.toString(getSha1sum(asset), null);
  }
}
