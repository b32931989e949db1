/*
 * Serves GET requests for a Terraform group repository, answering module and provider version
 * listings by querying members and merging their JSON, and handing every other path to the parent
 * GroupHandler. doGet strips any token from the path and classifies it; handleVersionsRequest then
 * checks the facet's not-found cache, its content cache and its in-flight futures before querying
 * members one by one through getAllSafely. Two or more successful member answers are merged and
 * sorted by version by the module or provider merge method, then cached through the facet. Caches,
 * in-flight futures, member health and metrics all live on TerraformGroupFacet and are shared by
 * concurrent requests, so each request's future must be completed before its entry is removed in
 * the finally block.
 */
package com.telralix.nexus.repository.terraform.datastore.internal.group;

import com.codahale.metrics.Timer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.repository.terraform.datastore.internal.hosted.TerraformTokenUtils;
import com.telralix.nexus.repository.terraform.internal.AssetKind;
import com.telralix.nexus.repository.terraform.internal.group.MemberHealth;
import com.telralix.nexus.repository.terraform.internal.group.TerraformGroupFacet;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.sonatype.nexus.common.app.VersionComparator;
import org.sonatype.nexus.repository.MissingBlobException;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.group.GroupHandler;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.ViewFacet;
import org.springframework.stereotype.Component;

/**
 * A single instance serves all group repositories, so it keeps only the mapper and comparator and
 * reads all per-repository state from the facet of the request's repository.
 */
@Component
@Named
@Singleton
public class TerraformGroupHandler
    extends GroupHandler
{

  /**
   * Reads member payloads into plain maps and writes the merged result back out as JSON text.
   */
  private final ObjectMapper objectMapper;

  /**
   * Orders version strings for sortVersionsAscending.
   */
  private final VersionComparator versionComparator;

  @Inject
  public TerraformGroupHandler(
      final ObjectMapper objectMapper,
      final VersionComparator versionComparator)
  {
    this.objectMapper = objectMapper;
    this.versionComparator = versionComparator;
  }

  @Nonnull
  @Override
  protected Response doGet(
      @Nonnull final Context context,
      @Nonnull final DispatchedRepositories dispatched) throws Exception
  {
    // The token is stripped before classifying, so tokenised and plain paths map to the same asset
    // kind and, later, the same cache key.
    String path = context.getRequest().getPath();
    String pathWithoutToken = stripTokenFromPath(path);
    AssetKind assetKind = AssetKind.getAssetKindByPath(pathWithoutToken);

    // Only handle versions endpoints with our merge logic
    if (assetKind == AssetKind.MODULE_VERSIONS || assetKind == AssetKind.PROVIDER_VERSIONS) {
      return handleVersionsRequest(context, dispatched, assetKind, pathWithoutToken);
    }

    // Non-versions endpoints (discovery, downloads, archives) use parent's implementation
    return super.doGet(context, dispatched);
  }

  /**
   * Handle module/provider versions requests with caching and merging.
   * The versions from all members are merged into a single response.
   */
  private Response handleVersionsRequest(
      final Context context,
      final DispatchedRepositories dispatched,
      final AssetKind assetKind,
      final String pathWithoutToken) throws Exception
  {
    // The facet owns the caches, in-flight futures, member health map and metrics used below.
    TerraformGroupFacet groupFacet = context.getRepository().facet(TerraformGroupFacet.class);

    // Normalize path to .json version for consistent cache key
    String normalizedPath = normalizeVersionsPath(pathWithoutToken);

    // Check negative cache (404) first
    if (groupFacet.isNotFoundCached(normalizedPath)) {
      // The not-found cache is checked before the content cache, so a cached 404 wins even if
      // content is also cached for the path.
      log.debug("Negative cache hit for {}, returning 404", normalizedPath);
      groupFacet.getMetrics().recordNotFoundCacheHit();
      return notFoundResponse(context);
    }

    // Check positive cache
    Content cached = groupFacet.getCached(normalizedPath, assetKind);
    // Stale content is not served; it falls through and the members are queried again.
    if (cached != null && !groupFacet.isStale(cached)) {
      log.debug("Serving from cache: {}", normalizedPath);
      groupFacet.getMetrics().recordCacheHit();
      Response response = HttpResponses.ok(cached);
      // Clients and proxies are told not to store or reuse the answer, so freshness is decided
      // here by the facet's cache.
      response.getHeaders().set("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");
      return response;
    }
    groupFacet.getMetrics().recordCacheMiss();

    // Request coalescing - check if same request is already in-flight
    CompletableFuture<Content> inFlightRequest = groupFacet.getInFlightRequest(normalizedPath);
    // Another request for the same normalized path is running, so this one waits for its future
    // instead of querying members again.
    if (inFlightRequest != null) {
      log.debug("Request already in-flight for {}, waiting for result", normalizedPath);
      try {
        // Waits up to 30 seconds; a null result means the running request completed its future
        // with null because no member had usable data.
        Content content = inFlightRequest.get(30, TimeUnit.SECONDS);
        groupFacet.getMetrics().recordDeduplicatedRequest();
        // The in-flight request found nothing in any member
        if (content == null) {
          return notFoundResponse(context);
        }
        Response response = HttpResponses.ok(content);
        response.getHeaders().set("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");
        return response;
      } catch (TimeoutException e) {
        // On timeout this request runs its own query and registers its own future under the same
        // key.
        log.warn("Timeout waiting for in-flight request for {}, will execute new request", normalizedPath);
        // Fall through to execute new request
      } catch (InterruptedException e) {
        // The interrupt flag is restored before rethrowing, so callers up the stack can still see
        // it.
        Thread.currentThread().interrupt();
        throw e;
      } catch (Exception e) {
        // A running request that failed completes its future exceptionally, so get throws here and
        // this request queries the members itself.
        log.warn("Error waiting for in-flight request for {}: {}, will execute new request",
            normalizedPath, e.getMessage());
        // Fall through to execute new request
      }
    }

    // The future is registered before any member is queried, so requests arriving during the query
    // find it and wait.
    CompletableFuture<Content> future = new CompletableFuture<>();
    groupFacet.putInFlightRequest(normalizedPath, future);

    try {
      // Cache miss - query the members one after another
      log.debug("Cache miss for {}, querying members", normalizedPath);

      Timer.Context mergeTimer = groupFacet.getMetrics().startMergeTimer();
      // Members are queried sequentially in facet order, skipping those already dispatched or
      // marked unhealthy.
      Map<Repository, Response> responses = getAllSafely(context, groupFacet.members(), dispatched);

      // Filter successful responses (200 with non-null payload)
      Map<Repository, Response> successfulResponses = responses.entrySet().stream()
          .filter(e -> e.getValue().getStatus().getCode() == 200)
          .filter(e -> e.getValue().getPayload() != null)
          .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> b, LinkedHashMap::new));

      // Counts members that answered, including non-200 answers, but not skipped or failed ones.
      groupFacet.getMetrics().recordMembersQueried(responses.size());

      // Reached when every member was skipped, failed or answered non-200; the 404 is cached and
      // waiters get null.
      if (successfulResponses.isEmpty()) {
        mergeTimer.stop();
        log.debug("All members returned not-found for {}, caching 404", normalizedPath);
        groupFacet.cacheNotFound(normalizedPath);
        future.complete(null);
        return notFoundResponse(context);
      }

      // Single member optimization
      if (successfulResponses.size() == 1) {
        mergeTimer.stop();
        log.trace("Single member response, returning directly");
        Response response = successfulResponses.values().iterator().next();
        Content content = (Content) response.getPayload();
        future.complete(content);
        response.getHeaders().set("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");
        return response;
      }

      // Merge versions
      String mergedJson;
      // Only MODULE_VERSIONS and PROVIDER_VERSIONS reach this method, so the else branch handles
      // providers.
      if (assetKind == AssetKind.MODULE_VERSIONS) {
        mergedJson = mergeModuleVersionsToJson(successfulResponses);
      } else {
        mergedJson = mergeProviderVersionsToJson(successfulResponses);
      }

      mergeTimer.stop();

      // Only the module merge returns null, when no response carried a "modules" list; the
      // provider merge always returns JSON.
      if (mergedJson == null) {
        log.debug("Merge resulted in empty data for {}, caching 404", normalizedPath);
        groupFacet.cacheNotFound(normalizedPath);
        future.complete(null);
        return notFoundResponse(context);
      }

      // Cache and return merged result
      Content content = groupFacet.mergeAndCache(normalizedPath, assetKind, successfulResponses, mergedJson);
      future.complete(content);

      Response response = HttpResponses.ok(content);
      response.getHeaders().set("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");
      return response;

    } catch (Exception e) {
      // Waiters see an ExecutionException from get and fall back to their own query.
      future.completeExceptionally(e);
      throw e;
    } finally {
      // Runs on every path after the future is completed, so later requests go through the caches
      // rather than waiting on a finished future.
      groupFacet.removeInFlightRequest(normalizedPath);
    }
  }

  /**
   * Strip token from path for all Terraform endpoints.
   *
   * @param path The request path
   * @return Path with token stripped, or original path if no token found
   */
  private String stripTokenFromPath(String path) {
    // A null path is passed through unchanged.
    if (path == null) {
      return null;
    }

    // Try to strip module token
    String strippedPath = TerraformTokenUtils.stripTokenFromModulePath(path);
    // A changed string means the module token pattern matched; otherwise the provider strip result
    // is returned, which may equal the input.
    if (!strippedPath.equals(path)) {
      return strippedPath;
    }

    // Try to strip provider token
    return TerraformTokenUtils.stripTokenFromProviderPath(path);
  }

  /**
   * Normalize versions path to always use .json extension.
   */
  private String normalizeVersionsPath(String path) {
    // Gives "/versions" and "/versions.json" one cache key, e.g. "x/versions" becomes
    // "x/versions.json"; any other path is returned unchanged.
    if (path == null) {
      return null;
    }
    // Ensure path ends with .json for versions endpoints
    if (path.endsWith(".json")) {
      return path;
    }
    if (path.endsWith("/versions")) {
      return path + ".json";
    }
    return path;
  }

  /**
   * Query each not yet dispatched member in turn, collecting their responses.
   * Respects circuit breaker by skipping unhealthy members.
   */
  private Map<Repository, Response> getAllSafely(
      final Context context,
      final Iterable<Repository> members,
      final DispatchedRepositories dispatched)
  {
    TerraformGroupFacet groupFacet = context.getRepository().facet(TerraformGroupFacet.class);
    Map<Repository, Response> responses = new LinkedHashMap<>();

    for (Repository member : members) {
      // Skip already dispatched members
      if (dispatched.contains(member)) {
        continue;
      }
      dispatched.add(member);

      // Check circuit breaker
      MemberHealth health = groupFacet.getMemberHealthMap()
          .computeIfAbsent(member.getName(), MemberHealth::new);

      if (!health.isHealthy()) {
        log.debug("Skipping unhealthy member: {} (consecutive failures: {})",
                 member.getName(), health.getConsecutiveFailures());
        continue;
      }

      groupFacet.getMetrics().recordMemberQuery();
      Timer.Context memberTimer = groupFacet.getMetrics().startMemberResponseTimer();

      try {
        ViewFacet viewFacet = member.facet(ViewFacet.class);
        // The member handles the same request and context as the group received.
        Response response = viewFacet.dispatch(context.getRequest(), context);

        memberTimer.stop();
        log.trace("Member {} response {}", member, response.getStatus());
        // Non-200 responses are kept too; the caller filters them.
        responses.put(member, response);
        health.recordSuccess();

      } catch (MissingBlobException e) {
        memberTimer.stop();
        log.warn("Member repository {} has missing blob: {}", member.getName(), e.getMessage());
        log.debug("Full exception details:", e);
        // The failure is counted against the member's health and the member is left out of the
        // result.
        health.recordFailure(e);
        groupFacet.getMetrics().recordMemberFailure();
        // Continue with other members
      } catch (IOException e) {
        memberTimer.stop();
        log.warn("I/O error accessing member repository {}: {}", member.getName(), e.getMessage());
        log.debug("Full exception details:", e);
        health.recordFailure(e);
        groupFacet.getMetrics().recordMemberFailure();
        // Continue with other members
      } catch (Exception e) {
        memberTimer.stop();
        log.error("Unexpected error dispatching request to member repository {}: {}",
                  member.getName(), e.getMessage());
        log.debug("Full exception details:", e);
        health.recordFailure(e);
        groupFacet.getMetrics().recordMemberFailure();
        // Continue with other members
      }
    }

    return responses;
  }

  private String mergeModuleVersionsToJson(final Map<Repository, Response> successfulResponses)
      throws IOException
  {
    Map<String, Object> mergedData = new LinkedHashMap<>();
    // A response that fails to parse yields an empty map and drops out at the "modules" filter.
    List<Map<String, Object>> allModules = successfulResponses.values().stream()
        .map(this::parseJsonResponse)
        .filter(json -> json.containsKey("modules"))
        .flatMap(json -> ((List<Map<String, Object>>) json.get("modules")).stream())
        .collect(Collectors.toList());

    if (allModules.isEmpty()) {
      log.debug("No modules found to merge");
      return null;
    }

    // Group modules by source and merge their versions
    Map<String, List<Map<String, Object>>> versionsBySource = new LinkedHashMap<>();
    for (Map<String, Object> module : allModules) {
      String source = (String) module.get("source");
      List<Map<String, Object>> versions = (List<Map<String, Object>>) module.get("versions");

      // Later lists for an already seen source are appended into the first list stored for it.
      if (versionsBySource.containsKey(source)) {
        versionsBySource.get(source).addAll(versions);
      } else {
        versionsBySource.put(source, versions);
      }
    }

    // Build a single module entry under the first source seen
    Map<String, Object> mergedModule = new LinkedHashMap<>();
    // All sources collapse into one module under the first source seen; e.g. sources a and b each
    // listing 1.0.0 give one module with source a and 1.0.0 once.
    String firstSource = versionsBySource.keySet().iterator().next();
    mergedModule.put("source", firstSource);

    // Deduplicate versions by version string
    Map<String, Map<String, Object>> uniqueVersions = new LinkedHashMap<>();
    for (List<Map<String, Object>> versions : versionsBySource.values()) {
      for (Map<String, Object> version : versions) {
        String versionStr = (String) version.get("version");
        uniqueVersions.putIfAbsent(versionStr, version);
      }
    }

    // Sort versions ascending using Nexus VersionComparator
    List<Map<String, Object>> sortedVersions = sortVersionsAscending(uniqueVersions.values());
    mergedModule.put("versions", sortedVersions);

    mergedData.put("modules", List.of(mergedModule));

    return objectMapper.writeValueAsString(mergedData);
  }

  private String mergeProviderVersionsToJson(final Map<Repository, Response> successfulResponses)
      throws IOException
  {
    Map<String, Object> mergedData = new LinkedHashMap<>();
    String providerId = null;
    Map<String, Map<String, Object>> versionMap = new LinkedHashMap<>();

    // Parse and merge all provider version responses
    for (Response response : successfulResponses.values()) {
      Map<String, Object> json = parseJsonResponse(response);

      // Keep the first provider ID we see
      if (providerId == null && json.containsKey("id")) {
        providerId = (String) json.get("id");
      }

      if (json.containsKey("versions")) {
        List<Map<String, Object>> versions = (List<Map<String, Object>>) json.get("versions");

        for (Map<String, Object> versionEntry : versions) {
          String version = (String) versionEntry.get("version");

          // Merge platforms from different repos for same version
          if (versionMap.containsKey(version)) {
            Map<String, Object> existing = versionMap.get(version);
            List<Map<String, String>> existingPlatforms =
                (List<Map<String, String>>) existing.get("platforms");
            List<Map<String, String>> newPlatforms =
                (List<Map<String, String>>) versionEntry.get("platforms");

            // Add unique platforms
            for (Map<String, String> platform : newPlatforms) {
              if (!existingPlatforms.contains(platform)) {
                existingPlatforms.add(platform);
              }
            }
          } else {
            // The entry map is copied, but its platforms list is the parsed one, which later
            // members append to.
            versionMap.put(version, new LinkedHashMap<>(versionEntry));
          }
        }
      }
    }

    // Build final response
    if (providerId != null) {
      mergedData.put("id", providerId);
    }

    // Sort versions ascending using Nexus VersionComparator
    List<Map<String, Object>> sortedVersions = sortVersionsAscending(versionMap.values());
    mergedData.put("versions", sortedVersions);
    // The warnings key is written with a null value.
    mergedData.put("warnings", null);

    // Returns JSON even when no versions were found, so the caller's null check never triggers for
    // providers.
    return objectMapper.writeValueAsString(mergedData);
  }

  private Map<String, Object> parseJsonResponse(final Response response) {
    // The payload stream is closed on both success and failure.
    try (InputStream in = response.getPayload().openInputStream()) {
      return objectMapper.readValue(in, Map.class);
    } catch (IOException e) {
      log.warn("Failed to parse JSON response", e);
      // An empty map makes the response contribute nothing, so the other members' data is still
      // merged.
      return new LinkedHashMap<>();
    }
  }

  /**
   * Sort versions in ascending order using Nexus VersionComparator.
   *
   * Raw version strings (e.g., "0.1.0", "1.2.3", "1.15.0") cannot be sorted reliably as strings.
   */
  private List<Map<String, Object>> sortVersionsAscending(Collection<Map<String, Object>> versions) {
    // Plain string order would put "1.15.0" before "1.2.3"; equal versions keep their input order
    // because the sort on an ordered stream is stable.
    return versions.stream()
        .sorted((v1, v2) -> {
          String version1 = (String) v1.get("version");
          String version2 = (String) v2.get("version");
          return versionComparator.compare(version1, version2);
        })
        .collect(Collectors.toList());
  }
}
