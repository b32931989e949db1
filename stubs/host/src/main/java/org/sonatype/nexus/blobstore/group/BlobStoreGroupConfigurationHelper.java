/*
 * Stand-in for the host's blob store groups: reads a group's settings, attributes "group" -> "members" (member
 * names in order) and "fillPolicy".
 */
package org.sonatype.nexus.blobstore.group;

import java.util.List;

import org.sonatype.nexus.blobstore.api.BlobStoreConfiguration;

public final class BlobStoreGroupConfigurationHelper
{
  private BlobStoreGroupConfigurationHelper() {
  }

  @SuppressWarnings("unchecked")
  public static List<String> memberNames(final BlobStoreConfiguration configuration) {
    Object members = configuration.attributes(BlobStoreGroup.CONFIG_KEY).get(BlobStoreGroup.MEMBERS_KEY);
    return members == null ? List.of() : List.copyOf((List<String>) members);
  }

  public static String fillPolicy(final BlobStoreConfiguration configuration) {
    return configuration.attributes(BlobStoreGroup.CONFIG_KEY)
        .get(BlobStoreGroup.FILL_POLICY_KEY, String.class, BlobStoreGroup.WRITE_TO_FIRST);
  }
}
