package com.telralix.nexus.hazelcast.api;

import javax.validation.constraints.NotBlank;

/**
 * A node of the cluster: its id, the address it is reached at, and the name users gave it.
 */
public class NodeXO
{
  @NotBlank
  private String nodeIdentity;

  private String socketAddress;

  private String friendlyName;

  public String getNodeIdentity() {
    return nodeIdentity;
  }

  public void setNodeIdentity(final String nodeIdentity) {
    this.nodeIdentity = nodeIdentity;
  }

  public String getSocketAddress() {
    return socketAddress;
  }

  public void setSocketAddress(final String socketAddress) {
    this.socketAddress = socketAddress;
  }

  public String getFriendlyName() {
    return friendlyName;
  }

  public void setFriendlyName(final String friendlyName) {
    this.friendlyName = friendlyName;
  }
}
