/*
 * Stand-in for the host's content store: an asset blob row.
 */
package org.sonatype.nexus.repository.content.store;

import java.time.OffsetDateTime;
import java.util.Map;

import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.repository.content.AssetBlob;

public class AssetBlobData
    implements AssetBlob
{
  private Integer assetBlobId;

  private BlobRef blobRef;

  private long blobSize;

  private String contentType;

  private Map<String, String> checksums;

  private OffsetDateTime blobCreated;

  private String createdBy;

  private String createdByIp;

  public Integer getAssetBlobId() {
    return assetBlobId;
  }

  public void setAssetBlobId(final Integer assetBlobId) {
    this.assetBlobId = assetBlobId;
  }

  public void setBlobRef(final BlobRef blobRef) {
    this.blobRef = blobRef;
  }

  public void setBlobSize(final long blobSize) {
    this.blobSize = blobSize;
  }

  public void setContentType(final String contentType) {
    this.contentType = contentType;
  }

  public void setChecksums(final Map<String, String> checksums) {
    this.checksums = checksums;
  }

  public void setBlobCreated(final OffsetDateTime blobCreated) {
    this.blobCreated = blobCreated;
  }

  public String getCreatedByIp() {
    return createdByIp;
  }

  public void setCreatedByIp(final String createdByIp) {
    this.createdByIp = createdByIp;
  }

  public String getCreatedBy() {
    return createdBy;
  }

  public void setCreatedBy(final String createdBy) {
    this.createdBy = createdBy;
  }

  @Override
  public BlobRef blobRef() {
    return blobRef;
  }

  @Override
  public long blobSize() {
    return blobSize;
  }

  @Override
  public String contentType() {
    return contentType;
  }

  @Override
  public Map<String, String> checksums() {
    return checksums;
  }

  @Override
  public OffsetDateTime blobCreated() {
    return blobCreated;
  }

  @Override
  public java.util.Optional<String> createdBy() {
    return java.util.Optional.ofNullable(createdBy);
  }

  @Override
  public java.util.Optional<String> createdByIp() {
    return java.util.Optional.ofNullable(createdByIp);
  }
}
