package com.telralix.nexus.repository.nuget.internal.v3;

import com.telralix.nexus.repository.nuget.v3.models.SearchResponse;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.group.GroupHandler;
import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Parameters;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * Answers a group search by asking every member for enough results to cover the requested page,
 * then merging and paging locally.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
public class NugetV3GroupSearchHandler
    extends NugetV3GroupAbstractHandler
{
  /** The query parameter for search queries to skip packages */
  public static final String SKIP = "skip";

  /** The query parameter for search queries to take packages */
  public static final String TAKE = "take";

  /** The default number of packages to be skipped on the beginning of the search */
  public static final int SKIP_DEFAULT_VALUE = 0;

  /** The metadata manager */
  private NugetV3GroupMetadataManager metadataManager;

  /**
   * Caps the results requested from each member and serves as the default take. It is set by
   * nexus.nuget.v3.search.maxBucketSize and is 250 when unset.
   */
  private final int maxBucketSize;

  @Autowired
  public NugetV3GroupSearchHandler(
      final NugetV3GroupHelper nugetV3GroupHelper,
      final NugetV3GroupMetadataManager metadataManager,
      @Value("${nexus.nuget.v3.search.maxBucketSize:250}") final int maxBucketSize)
  {
    super(nugetV3GroupHelper);
    this.metadataManager = metadataManager;
    this.maxBucketSize = maxBucketSize;
  }

  @Nonnull
  @Override
  protected Response doGet(@Nonnull final Context context, @Nonnull final GroupHandler.DispatchedRepositories dispatched) throws Exception {

    //prepare the final response
    Response.Builder builder = new Response.Builder().status(new Status(true, HttpStatus.OK));

    Parameters parameters = context.getRequest().getParameters();

    // Missing parameters fall back to defaults. A non-numeric value makes Integer.parseInt throw
    // NumberFormatException.
    int skip = (parameters.contains(SKIP)) ? Integer.parseInt(Objects.requireNonNull(parameters.get(SKIP))) : SKIP_DEFAULT_VALUE;
    int take = (parameters.contains(TAKE)) ? Integer.parseInt(Objects.requireNonNull(parameters.get(TAKE))) : maxBucketSize;

    // hard stop, if the user asks for too much packages in one call
    int totalPackagesCount = Math.min(skip + take, maxBucketSize);

    // Members get skip 0 and a take of skip+take capped at maxBucketSize; for example, skip 20 and
    // take 50 asks each member for 70. With skip 240 and take 50 each member still returns at most
    // 250, so entries past that position in a member's list are never seen.
    List<Pair<Repository, Payload>> responses = getRepositoryPayloads(
        createContextToRequestMembers(context, totalPackagesCount), dispatched);

    // Paging uses the caller's original skip and take, not the values sent to members.
    Payload payload = mergeResponses(responses, context, skip, take);

    builder.payload(payload);

    return builder.build();
  }

  /**
   * We have to manually replace the parameters for skip and take
   * when requesting the members. As we don't want to miss any end result
   * for our merged result we need to skip 0 and take all relevant packages.
   */
  private Context createContextToRequestMembers(@Nonnull final Context context, final int totalPackagesCount) {

    // Works on a copy so the caller's request parameters stay unchanged.
    Parameters parameters = copyParameters(context.getRequest().getParameters());

    parameters.replace(SKIP, new String[] { String.valueOf(SKIP_DEFAULT_VALUE) });

    parameters.replace(TAKE, new String[] { String.valueOf(totalPackagesCount) });

    Request request = new Request.Builder()
        .copy(context.getRequest())
        .parameters(parameters)
        .build();

    Context newContext = new Context(context.getRepository(), request);

    // Attributes are copied so that dispatch to members sees the same state as the original
    // context.
    context.getAttributes().forEach(att -> newContext.getAttributes().set(att.getKey(), att.getValue()));

    return newContext;
  }

  /**
   * A helper method to create a new instance of {@link Parameters}
   */
  private Parameters copyParameters(final Parameters parameters) {
    Parameters copy = new Parameters();

    // Each entry becomes a single-value array.
    parameters.forEach(entry -> copy.set(entry.getKey(), new String[]{entry.getValue()}));

    return copy;
  }

  /**
   * Merges the responses from the members/proxies.
   */
  private Payload mergeResponses(
      final List<Pair<Repository, Payload>> payloads,
      final Context context,
      final int skip,
      final int take) throws IOException
  {
    List<Pair<String, SearchResponse>> searchResponses =
        metadataManager.deserializeResponses(payloads, SearchResponse.class);

    // The merge is done by the facet of the group repository that serves this request.
    NugetV3GroupSearchFacet facet = context.getRepository().facet(NugetV3GroupSearchFacet.class);

    SearchResponse mergedSearchResponse = facet.mergeResponse(searchResponses, skip, take);

    return metadataManager.toPayload(mergedSearchResponse);
  }
}
