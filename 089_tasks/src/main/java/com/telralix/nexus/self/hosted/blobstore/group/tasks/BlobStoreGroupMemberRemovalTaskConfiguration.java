/*
 * Typed view of the task's settings that stores the group name and member name under the
 * "fromGroup" and "memberToRemove" keys.
 */
package com.telralix.nexus.self.hosted.blobstore.group.tasks;

import org.sonatype.nexus.scheduling.TaskConfiguration;

/**
 * Configures the {@link BlobStoreGroupMemberRemovalTask}
 */
public class BlobStoreGroupMemberRemovalTaskConfiguration
    extends TaskConfiguration
{
  public BlobStoreGroupMemberRemovalTaskConfiguration() {
  }

  /**
   * Copies every entry of the given configuration, so the typed getters can read settings made
   * through any TaskConfiguration.
   */
  public BlobStoreGroupMemberRemovalTaskConfiguration(final TaskConfiguration configuration) {
    addAll(configuration.asMap());
  }

  /**
   * Returns this, so withFromGroup and withMemberToRemove can be chained when a configuration is
   * built.
   */
  public BlobStoreGroupMemberRemovalTaskConfiguration withFromGroup(final String name) {
    setString("fromGroup", name);
    return this;
  }

  public BlobStoreGroupMemberRemovalTaskConfiguration withMemberToRemove(final String name) {
    setString("memberToRemove", name);
    return this;
  }

  public String getFromGroup() {
    return getString("fromGroup");
  }

  public String getMemberToRemove() {
    return getString("memberToRemove");
  }
}
