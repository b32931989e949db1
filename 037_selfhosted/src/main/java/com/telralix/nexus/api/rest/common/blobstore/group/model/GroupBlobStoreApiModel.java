/*
 * Carries a group store's member names and fill policy both ways: the configuration constructor
 * reads them from a stored configuration, and toBlobStoreConfiguration writes them back together
 * with the group type. The no-argument constructor starts with the write-to-first policy and no
 * members, which fails the @NotEmpty check until members are set.
 */
package com.telralix.nexus.api.rest.common.blobstore.group.model;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotEmpty;

import io.swagger.annotations.ApiModelProperty;

import org.sonatype.nexus.blobstore.api.BlobStoreConfiguration;
import org.sonatype.nexus.blobstore.group.BlobStoreGroup;
import org.sonatype.nexus.blobstore.group.BlobStoreGroupConfigurationHelper;

/**
 * The settings of a group blob store: its members in order and how a new blob picks one.
 */
public class GroupBlobStoreApiModel
{
  @NotEmpty
  @ApiModelProperty("List of the names of blob stores that are members of this group")
  private List<String> members = new ArrayList<>();

  @ApiModelProperty(value = "How a new blob picks a writable member", allowableValues = "writeToFirst,roundRobin")
  private String fillPolicy = BlobStoreGroup.WRITE_TO_FIRST;

  public GroupBlobStoreApiModel() {
  }

  public GroupBlobStoreApiModel(final BlobStoreConfiguration configuration) {
    this.members = BlobStoreGroupConfigurationHelper.memberNames(configuration);
    this.fillPolicy = BlobStoreGroupConfigurationHelper.fillPolicy(configuration);
  }

  /**
   * Puts the group settings into the configuration, made a group store.
   */
  public BlobStoreConfiguration toBlobStoreConfiguration(final BlobStoreConfiguration configuration) {
    configuration.setType(BlobStoreGroup.TYPE);
    // List.copyOf takes an unmodifiable copy, so later changes to members do not reach the
    // configuration; it throws NullPointerException if the list or any name in it is null.
    configuration.attributes(BlobStoreGroup.CONFIG_KEY).set(BlobStoreGroup.MEMBERS_KEY, List.copyOf(members));
    // Both values go under the same group config key of the attributes.
    configuration.attributes(BlobStoreGroup.CONFIG_KEY).set(BlobStoreGroup.FILL_POLICY_KEY, fillPolicy);
    return configuration;
  }

  public List<String> getMembers() {
    return members;
  }

  public void setMembers(final List<String> members) {
    this.members = members;
  }

  public String getFillPolicy() {
    return fillPolicy;
  }

  public void setFillPolicy(final String fillPolicy) {
    this.fillPolicy = fillPolicy;
  }
}
