package com.telralix.nexus.hazelcast.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Provider;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.common.node.NodeConfigurationSource;
import org.sonatype.nexus.rest.Resource;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Lists the nodes of the cluster and renames them.
 */
@Path(NodesResource.RESOURCE_URI)
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class NodesResource
    extends ComponentSupport
    implements Resource
{
  static final String RESOURCE_URI = "/v1/nodes";

  private final Provider<HazelcastInstance> hazelcastProvider;

  private final NodeAccess nodeAccess;

  private final NodeConfigurationSource nodeConfigurationSource;

  public NodesResource(final Provider<HazelcastInstance> hazelcastProvider,
                       final NodeAccess nodeAccess,
                       final NodeConfigurationSource nodeConfigurationSource)
  {
    this.hazelcastProvider = checkNotNull(hazelcastProvider);
    this.nodeAccess = checkNotNull(nodeAccess);
    this.nodeConfigurationSource = checkNotNull(nodeConfigurationSource);
  }

  /**
   * The members of the cluster; a node that is not clustered lists only itself.
   */
  @GET
  @RequiresAuthentication
  @RequiresPermissions("nexus:nodes:read")
  public List<NodeXO> get() {
    Map<String, String> names = nodeConfigurationSource.getFriendlyNodeNames();
    List<NodeXO> nodes = new ArrayList<>();
    if (!nodeAccess.isClustered()) {
      nodes.add(node(nodeAccess.getId(), null, names));
      return nodes;
    }
    for (Member member : hazelcastProvider.get().getCluster().getMembers()) {
      nodes.add(node(member.getUuid(), String.valueOf(member.getSocketAddress()), names));
    }
    return nodes;
  }

  @PUT
  @RequiresAuthentication
  @RequiresPermissions("nexus:nodes:update")
  public NodeXO update(final @NotNull @Valid NodeXO nodeXO) {
    String nodeId = nodeXO.getNodeIdentity();
    boolean known = get().stream().anyMatch(node -> node.getNodeIdentity().equals(nodeId));
    if (!known) {
      throw new NotFoundException("No node " + nodeId);
    }
    nodeConfigurationSource.setFriendlyName(nodeId, nodeXO.getFriendlyName());
    return nodeXO;
  }

  private static NodeXO node(final String nodeId, final String socketAddress, final Map<String, String> names) {
    NodeXO node = new NodeXO();
    node.setNodeIdentity(nodeId);
    node.setSocketAddress(socketAddress);
    node.setFriendlyName(names.get(nodeId));
    return node;
  }
}
