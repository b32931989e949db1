/*
 * Stand-in for the host's content API: an asset of a repository, with what can be done to it.
 */
package org.sonatype.nexus.repository.content.fluent;

import java.time.OffsetDateTime;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.cache.CacheController;
import org.sonatype.nexus.repository.cache.CacheInfo;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.AttributeOperation;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

public interface FluentAsset
    extends Asset
{
  @Override
  String path();

  /**
   * The asset's blob as content (attributes: the asset, last modified, etag, cache info).
   */
  Content download();

  FluentAsset withAttribute(String key, Object value);

  /**
   * The repository the asset is stored in.
   */
  Repository repository();

  /**
   * Changes the attribute of the key as the operation says.
   */
  FluentAsset attributes(AttributeOperation change, String key, Object value);

  /**
   * Puts the temporary blob's bytes in the asset, in place of its blob.
   */
  FluentAsset attach(TempBlob tempBlob);

  /**
   * Notes the asset as fetched from the remote now (the payload's cache info, if it has one).
   */
  FluentAsset markAsCached(Payload payload);

  FluentAsset markAsCached(CacheInfo cacheInfo);

  FluentAsset markAsStale();

  boolean isStale(CacheController cacheController);

  boolean delete();

  FluentAsset created(OffsetDateTime created);

  FluentAsset lastDownloaded(OffsetDateTime lastDownloaded);

  /**
   * Sets when the asset's blob was created.
   */
  FluentAsset blobCreated(OffsetDateTime blobCreated);

  /**
   * Sets the user who created the asset's blob.
   */
  FluentAsset createdBy(String createdBy);

  /**
   * Sets the address the asset's blob was created from.
   */
  FluentAsset createdByIP(String createdByIP);
}
