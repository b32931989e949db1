/*
 * Serves GET requests for a Swift group repository. A package version list request first checks
 * the negative cache, then the group's stored merge. After that it dispatches to members not yet
 * dispatched, in order, and merges the releases maps of their 200 responses into one JSON object
 * that the group facet stores. Other requests use the inherited group dispatch. Every non-null
 * response from doGet carries a Content-Version header, set to 1 unless one is already present.
 */
package com.telralix.nexus.repository.swift.internal.group;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.repository.swift.internal.AssetKind;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.sonatype.nexus.repository.MissingBlobException;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.group.GroupHandler;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.ViewFacet;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@Named
@Singleton
@ConditionalOnProperty(name = "nexus.format.swift.group.enabled", havingValue = "true")
public class SwiftGroupHandler
    extends GroupHandler
{
  /**
   * Parses member version lists into maps and writes the merged result back to JSON.
   */
  private final ObjectMapper objectMapper;

  @Inject
  public SwiftGroupHandler(final ObjectMapper objectMapper) {
    this.objectMapper = objectMapper;
  }

  @Override
  @Nonnull
  protected Response doGet(
      @Nonnull final Context context,
      @Nonnull final GroupHandler.DispatchedRepositories dispatched)
      throws Exception
  {
    String path = context.getRequest().getPath();
    AssetKind assetKind = context.getAttributes().get(AssetKind.class);

    //add Content-Version header to all responses
    if (assetKind == AssetKind.PACKAGE_VERSION_LIST) {
      return handleVersionListRequest(context, dispatched);
    }

    // Other kinds go through the inherited group dispatch, and then the header is added.
    Response response = super.doGet(context, dispatched);
    return addContentVersionHeader(response);
  }

  private Response handleVersionListRequest(final Context context, final DispatchedRepositories dispatched)
      throws Exception
  {
    String path = context.getRequest().getPath();
    SwiftGroupFacet groupFacet = context.getRepository().facet(SwiftGroupFacet.class);

    // The negative cache is checked first, so a remembered 404 costs no member calls and no asset
    // lookup.
    if (groupFacet.isNotFoundCached(path)) {
      log.debug("Negative cache hit for {}, returning 404", path);
      return notFoundResponse(context);
    }

    //check group cache first
    Content cached = groupFacet.getCached(path, AssetKind.PACKAGE_VERSION_LIST);
    if (cached != null) {
      log.debug("Serving from cache: {}", path);
      return buildSwiftRegistryResponse(cached);
    }

    //cache miss - sequentially query all members
    log.debug("Cache miss for {}, querying members", path);
    // Members that throw are recorded with a 500 status.
    Map<Repository, Response> responses = getAllSafely(context, groupFacet.members(), dispatched);

    //filter only successful responses (200 status)
    Map<Repository, Response> successfulResponses = responses.entrySet().stream()
        .filter(e -> e.getValue().getStatus().getCode() == 200)
        .filter(e -> e.getValue().getPayload() != null)
        .collect(Collectors.toMap(
            Map.Entry::getKey,
            Map.Entry::getValue,
            (e1, e2) -> e2,
            LinkedHashMap::new));

    // This is also empty when every member failed; member errors are not cached as 404.
    if (successfulResponses.isEmpty()) {
      // A 5xx from any member, including the 500s made by getAllSafely, returns 404 without
      // caching it, so a passing failure does not hide the path. If there were no responses at
      // all, because there are no members or all were already dispatched, the 404 is cached.
      if (responses.values().stream().anyMatch(r -> r.getStatus().getCode() >= 500)) {
        log.debug("A member failed for {}, not caching 404", path);
        return notFoundResponse(context);
      }
      log.debug("All members returned not-found for {}, caching 404", path);
      groupFacet.cacheNotFound(path);
      return notFoundResponse(context);
    }

    // A single successful response is passed through as it is and not stored. Each later request
    // therefore queries members again until at least two of them answer with 200.
    if (successfulResponses.size() == 1) {
      log.trace("Single member response, returning directly");
      Response singleResponse = successfulResponses.values().iterator().next();
      return addContentVersionHeader(singleResponse);
    }

    //merge multiple responses and cache
    String mergedJson = mergeVersionListsToJson(successfulResponses);
    // A null result means no successful response held a releases object that could be parsed, for
    // example two bodies without that key. This is cached as not found, like an all-404 result.
    if (mergedJson == null) {
      log.debug("Merge resulted in empty data for {}, caching 404", path);
      groupFacet.cacheNotFound(path);
      return notFoundResponse(context);
    }

    // If storing fails, mergeAndCache still returns uncached content built from mergedJson.
    Content content = groupFacet.mergeAndCache(path, AssetKind.PACKAGE_VERSION_LIST, 
        successfulResponses, mergedJson);
    return buildSwiftRegistryResponse(content);
  }

  private Map<Repository, Response> getAllSafely(
      final Context context,
      final Iterable<Repository> members,
      final DispatchedRepositories dispatched)
  {
    // Insertion order follows member order, and the merge relies on that order to decide which
    // member wins.
    Map<Repository, Response> responses = new LinkedHashMap<>();

    for (Repository member : members) {
      // A repository already handled for this request is skipped. Each new one is added before its
      // dispatch.
      if (dispatched.contains(member)) {
        continue;
      }
      dispatched.add(member);

      // Members are dispatched one after another on the calling thread. Every exception becomes a
      // 500 response with no body, which the caller reads as a member error rather than as not
      // found.
      try {
        Response response = member.facet(ViewFacet.class).dispatch(context.getRequest(), context);
        log.trace("Member {} response {}", member, response.getStatus());
        responses.put(member, response);
      } catch (MissingBlobException e) {
        // The exception is passed as the last argument only when debug logging is on, so the stack
        // trace appears only then.
        log.warn("Member repository {} has missing blob: {}",
            member.getName(), e.getMessage(), log.isDebugEnabled() ? e : null);
        responses.put(member, new Response.Builder().status(Status.failure(500)).build());
      } catch (IOException e) {
        log.warn("I/O error accessing member repository {}: {}",
            member.getName(), e.getMessage(), log.isDebugEnabled() ? e : null);
        responses.put(member, new Response.Builder().status(Status.failure(500)).build());
      } catch (Exception e) {
        log.error("Unexpected error dispatching request to member repository {}: {}",
            member.getName(), e.getMessage(), log.isDebugEnabled() ? e : null);
        responses.put(member, new Response.Builder().status(Status.failure(500)).build());
      }
    }

    return responses;
  }

  @SuppressWarnings("unchecked")
  private String mergeVersionListsToJson(final Map<Repository, Response> successfulResponses) throws IOException {
    Map<String, Object> mergedReleases = new LinkedHashMap<>();

    for (Map.Entry<Repository, Response> entry : successfulResponses.entrySet()) {
      Response response = entry.getValue();
      Content content = (Content) response.getPayload();

      try (InputStream in = content.openInputStream()) {
        String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        Map<String, Object> versionData = objectMapper.readValue(json, Map.class);
        
        if (versionData.containsKey("releases")) {
          Map<String, Object> releases = (Map<String, Object>) versionData.get("releases");
          //merge releases, first-wins on duplicate version keys
          for (Map.Entry<String, Object> releaseEntry : releases.entrySet()) {
            mergedReleases.putIfAbsent(releaseEntry.getKey(), releaseEntry.getValue());
          }
        }
      } catch (Exception e) {
        // A body that cannot be read or parsed, or whose releases value is not an object, is
        // skipped, and the remaining members still merge.
        log.warn("Failed to parse version list from member {}: {}",
            entry.getKey().getName(), e.getMessage(), log.isDebugEnabled() ? e : null);
      }
    }

    // Returns null rather than an empty list so that the caller can treat the result as not found.
    if (mergedReleases.isEmpty()) {
      log.debug("No releases found to merge");
      return null;
    }

    //build merged response
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("releases", mergedReleases);
    
    // The output object holds only the releases key.
    return objectMapper.writeValueAsString(result);
  }

  @Override
  protected Response notFoundResponse(final Context context) {
    // Overridden so that this handler's 404s also carry Content-Version.
    return addContentVersionHeader(super.notFoundResponse(context));
  }

  /**
   * Builds a Swift registry response from cached content with proper headers.
   */
  private Response buildSwiftRegistryResponse(final Content content) {
    // Status and headers are fixed here, whether the Content came from a stored asset or from an
    // in-memory merge.
    return new Response.Builder()
        .status(Status.success(200))
        .payload(content)
        .header("Content-Version", "1")
        .header("Content-Type", "application/json;charset=utf-8")
        .build();
  }

  private Response addContentVersionHeader(final Response response) {
    // A null response passes through unchanged.
    if (response == null) {
      return response;
    }
    
    // An existing Content-Version header is kept, whatever its value.
    if (response.getHeaders().get("Content-Version") != null) {
      return response;
    }
    
    // Builds a new response from a copy of the given one with the header added.
    return new Response.Builder()
        .copy(response)
        .header("Content-Version", "1")
        .build();
  }
}
