/*
 * Base for group-repository NuGet V3 handlers that fan one incoming request out to the group's
 * members. createRequestsToMembers asks NugetV3GroupHelper for each member's target paths and
 * turns each path into a copy of the original request. getRepositoryPayloads gathers every
 * accepted payload, while getFirstSuccessfulResponse stops at the first accepted response. Both go
 * member by member and path by path, in the order the helper returns, and send each request
 * through GroupHandler.getFirst for one member at a time. Subclasses choose a strategy in doGet.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import com.telralix.nexus.repository.nuget.v3.NugetServiceType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.group.GroupFacet;
import org.sonatype.nexus.repository.group.GroupHandler;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.httpclient.RemoteBlockedIOException;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;

public abstract class NugetV3GroupAbstractHandler
    extends GroupHandler
{

  protected final NugetV3GroupHelper nugetV3GroupHelper;

  protected NugetV3GroupAbstractHandler(final NugetV3GroupHelper nugetV3GroupHelper) {
    this.nugetV3GroupHelper = nugetV3GroupHelper;
  }

  @Override
  protected abstract Response doGet(@Nonnull final Context context,
                                    @Nonnull final DispatchedRepositories dispatched)
      throws Exception;

  /**
   * Returns member and payload pairs in member order and then path order, or an empty list if no
   * member answered acceptably. A blocked member or an IOException is logged and skipped; any
   * other exception aborts the whole collection.
   */
  protected List<Pair<Repository, Payload>> getRepositoryPayloads(
      @Nonnull final Context context,
      @Nonnull final DispatchedRepositories dispatched) throws Exception
  {
    final List<Pair<Repository, Payload>> responses = new ArrayList<>();
    List<Pair<Repository, List<Request>>> listOfRequests = createRequestsToMembers(context);

    for (Pair<Repository, List<Request>> pair : listOfRequests) {
      Repository member = pair.getKey();
      List<Request> requests = pair.getValue();
      for (Request request : requests) {
        try {
          final Context requestContext = new Context(member, request);
          // The parent context's attributes are put into the new context's backing map. Values set
          // earlier in the chain, such as NugetServiceType and ServiceIndex, are then visible
          // while the member handles the request.
          requestContext.getAttributes().backing().putAll(context.getAttributes().backing());

          Response response = getFromRepository(requestContext, dispatched);
          // Only responses that GroupHandler.isValidResponse accepts are kept; the others are
          // dropped without logging.
          if (isValidResponse(response)) {
            responses.add(Pair.of(member, response.getPayload()));
          }
        }
        catch (RemoteBlockedIOException e) {
          log.trace("Member repository {} is blocked, skipping for search query", member.getName(), e);
        }
        catch (IOException e) {
          log.warn("Failed to fetch search results from member repository {}, skipping", member.getName(), e);
        }
      }
    }
    return responses;
  }

  /**
   * Example: members A and B, where A yields two paths and B yields one, are tried in the order
   * A1, A2, B1. The first acceptable response is returned and the rest are never sent. Returns
   * null when every request fails or no requests exist.
   */
  @Nullable
  protected Response getFirstSuccessfulResponse(
      @Nonnull final Context context,
      @Nonnull final DispatchedRepositories dispatched)
      throws Exception
  {
    List<Pair<Repository, List<Request>>> listOfRequests = createRequestsToMembers(context);

    for (Pair<Repository, List<Request>> pair : listOfRequests) {
      Repository member = pair.getKey();
      List<Request> requests = pair.getValue();
      for (Request request : requests) {
        try {
          Context requestContext = new Context(member, request);
          requestContext.getAttributes().backing().putAll(context.getAttributes().backing());

          Response response = getFromRepository(requestContext, dispatched);
          if (isValidResponse(response)) {
            return response;
          }
        }
        catch (RemoteBlockedIOException e) {
          log.trace("Member repository {} is blocked, trying next member", member.getName(), e);
        }
        catch (IOException e) {
          log.warn("Failed to fetch from member repository {}, trying next member", member.getName(), e);
        }
      }
    }
    return null;

  }

  protected Response notFound() {
    return HttpResponses.notFound(NugetServiceConstants.BLOB_NOT_FOUND_MESSAGE);
  }

  /**
   * Requires the NugetServiceType attribute to have been set earlier in the chain; the helper
   * calls methods on it, so a missing attribute fails inside the helper.
   */
  protected List<Pair<Repository, List<Request>>> createRequestsToMembers(Context context) {
    NugetServiceType nugetServiceType = context.getAttributes().get(NugetServiceType.class);

    GroupFacet groupFacet = context.getRepository().facet(GroupFacet.class);
    Request request = context.getRequest();

    List<Pair<Repository, List<String>>> membersRequestPaths =
        nugetV3GroupHelper.getMembersRequestPaths(request.getPath(), nugetServiceType, groupFacet.members());

    return getRequestsFromStringPaths(context, membersRequestPaths);
  }

  protected List<Pair<Repository, List<Request>>> getRequestsFromStringPaths(Context context,
                                                                             List<Pair<Repository, List<String>>> membersRequestPaths) {
    return membersRequestPaths.stream()
        .map(pair -> {
          List<String> requestPaths = pair.getValue();
          List<Request> requests = getRequestsFromRequestPaths(context.getRequest(), requestPaths);
          return Pair.of(pair.getKey(), requests);
        })
        .collect(Collectors.toList());
  }

  /**
   * Each path yields a request built from a copy of the original with only the path replaced.
   */
  private List<Request> getRequestsFromRequestPaths(Request originalRequest, List<String> requestPaths) {
    return requestPaths.stream()
        .map(requestPath -> new Request.Builder()
            .copy(originalRequest)
            .path(requestPath)
            .build())
        .collect(Collectors.toList());
  }

  /**
   * Wraps the single member in a list so that GroupHandler.getFirst handles dispatch for one
   * member at a time.
   */
  private Response getFromRepository(Context context, final DispatchedRepositories dispatched) throws Exception {
    Repository repository = context.getRepository();
    return super.getFirst(context, Collections.singletonList(repository), dispatched);
  }
}
