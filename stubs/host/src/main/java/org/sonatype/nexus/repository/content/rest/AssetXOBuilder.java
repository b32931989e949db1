/*
 * Stand-in for the host's REST model: builds the REST form of an asset (format from the repository's recipe
 * "<format>-<type>").
 */
package org.sonatype.nexus.repository.content.rest;

import java.util.Map;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.store.AssetBlobData;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.rest.api.AssetXO;
import org.sonatype.nexus.repository.rest.api.AssetXODescriptor;

public final class AssetXOBuilder
{
  private AssetXOBuilder() {
  }

  public static AssetXO fromEagerAsset(
      final FluentAsset asset,
      final Repository repository,
      final Map<String, AssetXODescriptor> assetDescriptors)
  {
    AssetXO xo = new AssetXO();
    xo.setPath(asset.path());
    xo.setRepository(repository.getName());
    xo.setFormat(repository.getConfiguration().getRecipeName().split("-")[0]);
    xo.setLastModified(date(asset.created()));
    xo.setLastDownloaded(asset.lastDownloaded().map(AssetXOBuilder::date).orElse(null));
    asset.blob().ifPresent(blob -> {
      xo.setContentType(blob.contentType());
      xo.setBlobCreated(date(blob.blobCreated()));
      xo.setChecksum(blob.checksums());
      if (blob instanceof AssetBlobData data) {
        xo.setUploader(data.getCreatedBy());
        xo.setUploaderIp(data.getCreatedByIp());
      }
    });
    return xo;
  }

  private static java.util.Date date(final java.time.OffsetDateTime time) {
    return time == null ? null : java.util.Date.from(time.toInstant());
  }
}
