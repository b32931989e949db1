/*
 * Stand-in for the host's content store: an asset row; its component and blob are read with it by the store.
 */
package org.sonatype.nexus.repository.content.store;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Optional;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.entity.ContinuationAware;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.content.Component;

public class AssetData
    implements Asset, ContinuationAware
{
  private Integer assetId;

  private Integer repositoryId;

  private String path;

  private String kind = "";

  private Integer componentId;

  private Integer assetBlobId;

  private NestedAttributesMap attributes = new NestedAttributesMap("attributes", new HashMap<>());

  private OffsetDateTime created;

  private OffsetDateTime lastUpdated;

  private OffsetDateTime lastDownloaded;

  private ComponentData component;

  private AssetBlobData assetBlob;

  public Integer getAssetId() {
    return assetId;
  }

  public void setAssetId(final Integer assetId) {
    this.assetId = assetId;
  }

  public Integer getRepositoryId() {
    return repositoryId;
  }

  public void setRepositoryId(final Integer repositoryId) {
    this.repositoryId = repositoryId;
  }

  public void setPath(final String path) {
    this.path = path;
  }

  public void setKind(final String kind) {
    this.kind = kind;
  }

  public Integer getComponentId() {
    return componentId;
  }

  public void setComponentId(final Integer componentId) {
    this.componentId = componentId;
  }

  public Integer getAssetBlobId() {
    return assetBlobId;
  }

  public void setAssetBlobId(final Integer assetBlobId) {
    this.assetBlobId = assetBlobId;
  }

  public void setAttributes(final NestedAttributesMap attributes) {
    this.attributes = attributes;
  }

  public void setComponent(final ComponentData component) {
    this.component = component;
  }

  public void setAssetBlob(final AssetBlobData assetBlob) {
    this.assetBlob = assetBlob;
  }

  @Override
  public String path() {
    return path;
  }

  @Override
  public String kind() {
    return kind;
  }

  @Override
  public Optional<Component> component() {
    return Optional.ofNullable(component);
  }

  @Override
  public Optional<AssetBlob> blob() {
    return Optional.ofNullable(assetBlob);
  }

  @Override
  public NestedAttributesMap attributes() {
    return attributes;
  }

  @Override
  public OffsetDateTime created() {
    return created;
  }

  @Override
  public OffsetDateTime lastUpdated() {
    return lastUpdated;
  }

  @Override
  public Optional<OffsetDateTime> lastDownloaded() {
    return Optional.ofNullable(lastDownloaded);
  }

  public void setCreated(final OffsetDateTime created) {
    this.created = created;
  }

  public void setLastDownloaded(final OffsetDateTime lastDownloaded) {
    this.lastDownloaded = lastDownloaded;
  }

  @Override
  public String nextContinuationToken() {
    return String.valueOf(assetId);
  }

  @Override
  public String toString() {
    return "Asset{" + path + "}";
  }
}
