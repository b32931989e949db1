/*
 * Serves an authenticated JSON endpoint that wraps the current usage metrics from the injected
 * UsageMetrics in a Usage holder and serializes them with a private ObjectMapper. The resource is
 * registered only when nexus.analytics.enabled is true or unset. Each request builds a fresh
 * holder, so the mapper is the only state shared between requests.
 */
package com.telralix.analytics.internal.rest;

import com.codahale.metrics.annotation.Timed;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.analytics.UsageMetrics;
import org.sonatype.nexus.rest.Resource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@Path("/internal/ui")
@ConditionalOnProperty(
    name = "nexus.analytics.enabled",
    havingValue = "true",
    matchIfMissing = true)
public class UsageMetricsResource
    extends ComponentSupport
    implements Resource
{
  private final ObjectMapper objectMapper;

  private final UsageMetrics usageMetrics;

  @Autowired
  public UsageMetricsResource(final UsageMetrics usageMetrics) {
    // A plain mapper with default settings, created once and reused for every request.
    objectMapper = new ObjectMapper();
    this.usageMetrics = Objects.requireNonNull(usageMetrics);
  }

  @GET
  @RequiresAuthentication
  @RequiresPermissions("nexus:metrics:read")
  @Produces("application/json")
  @Timed
  @Path("/usage-metrics")
  public Response getUsageMetrics() {
    Usage usage = new Usage();
    // Whatever getMetrics returns is added as a single element, so a metrics map, for example,
    // comes out as {"usage":[{...}]}.
    usage.addToUsage(usageMetrics.getMetrics());

    // Stays empty if serialization fails, so the client then gets status 200 with an empty body
    // rather than an error.
    String result = "";
    try {
      result = objectMapper.writeValueAsString(usage);
    }
    catch (JsonProcessingException e) {
      log.warn("Cannot create json with metrics: {}", e.toString());
    }
    return Response.status(Response.Status.OK).entity(result).build();
  }

  /**
   * Serialized through its getUsage getter, which gives the JSON its single usage property.
   */
  private class Usage {
    private List<Object> usage;

    private Usage() {
      usage = new LinkedList<>();
    }

    public List<Object> getUsage() {
      return usage;
    }

    public void setUsage(final List<Object> usage) {
      this.usage = usage;
    }

    public void addToUsage(final Object obj) {
      this.usage.add(obj);
    }
  }
}
