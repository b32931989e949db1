/*
 * Copies a proxy's last-verified time from a change's content attributes onto a datastore asset as
 * cache information.
 */
package com.telralix.nexus.migration.repository.migrators.datastore;

import com.telralix.nexus.migration.client.xo.ChangeEntryXO;

import org.joda.time.DateTime;
import org.sonatype.nexus.repository.cache.CacheInfo;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;

/**
 * Helper for adding proxy information data from asset attributes
 * to the asset proxy metadata.
 */
public class ProxyMetadataHelper
{
  private static final String LAST_VERIFIED = "last_verified";

  private ProxyMetadataHelper() {
  }

  public static void updateProxyMetadata(final ChangeEntryXO change, final FluentAsset asset) {
    String lastVerifiedString = change.getChange().getAsset().attributes()
        .child("content").get(LAST_VERIFIED, String.class);
    // Nothing changes when content.last_verified is absent. Otherwise the string is parsed as an
    // ISO date-time, and the second CacheInfo value is left null.
    if (lastVerifiedString != null) {
      asset.markAsCached(new CacheInfo(DateTime.parse(lastVerifiedString), null));
    }
  }
}
