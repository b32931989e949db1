/*
 * Stand-in for the host's blob store quota check: whether a store is within its quota (attributes
 * blobStoreQuotaConfig.quotaType "spaceUsedQuota" and quotaLimitBytes; no quota, always within).
 */
package org.sonatype.nexus.blobstore.quota;

import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.springframework.stereotype.Component;

@Component
public class BlobStoreQuotaUsageChecker
{
  public boolean isWithinQuota(final BlobStore blobStore) {
    NestedAttributesMap quota = blobStore.getBlobStoreConfiguration().attributes("blobStoreQuotaConfig");
    Object limit = quota.get("quotaLimitBytes");
    if (!"spaceUsedQuota".equals(quota.get("quotaType")) || limit == null) {
      return true;
    }
    return blobStore.getMetrics().getTotalSize() <= Long.parseLong(limit.toString());
  }
}
