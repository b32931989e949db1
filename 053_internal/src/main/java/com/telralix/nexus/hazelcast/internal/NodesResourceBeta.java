/*
 * Deprecated JSON REST endpoint under /beta/nodes that hands node reads and updates to a
 * NodesResource built from the same injected dependencies. Each call logs a warning naming the
 * replacement path, then returns the delegate's result unchanged. Reads need the nodes read
 * permission and updates need the nodes update permission.
 */
package com.telralix.nexus.hazelcast.internal;

import com.hazelcast.core.HazelcastInstance;
import com.telralix.nexus.hazelcast.api.NodeXO;
import com.telralix.nexus.hazelcast.api.NodesResource;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.common.node.NodeConfigurationSource;
import org.sonatype.nexus.rest.Resource;

/**
 * @deprecated  use v1 instead.
 */
@Named
@Singleton
@Path(NodesResourceBeta.RESOURCE_URI)
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@Deprecated
public class NodesResourceBeta
    extends ComponentSupport
    implements Resource
{
  // Base path for this resource, also printed in each warning so the log shows which path was
  // called.
  static final String RESOURCE_URI = "/beta/nodes";

  // Built once in the constructor and shared across requests because the resource is a singleton;
  // it does all the real work.
  private final NodesResource delegate;

  @Inject
  public NodesResourceBeta(final Provider<HazelcastInstance> hazelcastProvider,
                           final NodeAccess nodeAccess,
                           final NodeConfigurationSource nodeConfigurationSource) {
    // The Hazelcast instance stays wrapped in its Provider and is passed on without being resolved
    // here.
    this.delegate = new NodesResource(hazelcastProvider, nodeAccess, nodeConfigurationSource);
  }

  @GET
  @RequiresAuthentication
  @RequiresPermissions("nexus:nodes:read")
  public List<NodeXO> get() {
    // The warning is logged on every request, so log volume grows with traffic to this path.
    log.warn("Deprecated endpoint: {}, please use: {}", RESOURCE_URI, "/v1/nodes");
    return delegate.get();
  }

  @PUT
  @RequiresAuthentication
  @RequiresPermissions("nexus:nodes:update")
  public NodeXO update(final @NotNull @Valid NodeXO nodeXO) {
    // The body carries @NotNull and @Valid so validation can reject it; whatever the delegate
    // returns goes back unchanged.
    log.warn("Deprecated endpoint: {}, please use: {}", RESOURCE_URI, "/v1/nodes");
    return delegate.update(nodeXO);
  }
}
