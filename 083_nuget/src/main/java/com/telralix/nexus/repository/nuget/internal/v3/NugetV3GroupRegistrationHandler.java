/*
 * Serves NuGet v3 registration requests on a group repository. createRequestsToMembers turns the
 * incoming request into request paths for each member through the helper. doGet then takes the
 * members' payloads and reads the service type and asset kind stored in the context attributes.
 * Registration indexes are merged by the group's NugetV3GroupRegistrationIndexFacet and
 * registration leaves by its NugetV3GroupRegistrationLeafFacet. Either result is serialized back
 * to JSON and returned with status 200.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.nuget.v3.AssetKind;
import com.telralix.nexus.repository.nuget.v3.NugetServiceType;
import com.telralix.nexus.repository.nuget.v3.models.RegistrationIndex;
import com.telralix.nexus.repository.nuget.v3.models.RegistrationLeaf;

import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.group.GroupFacet;
import org.sonatype.nexus.repository.group.GroupHandler;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetV3GroupRegistrationHandler
    extends NugetV3GroupAbstractHandler
{

  private final NugetV3GroupMetadataManager metadataManager;

  @Autowired
  public NugetV3GroupRegistrationHandler(
      final NugetV3GroupHelper nugetV3GroupHelper,
      final NugetV3GroupMetadataManager metadataManager)
  {
    super(nugetV3GroupHelper);
    this.metadataManager = metadataManager;
  }

  @Override
  protected Response doGet(
      @Nonnull final Context context,
      @Nonnull final GroupHandler.DispatchedRepositories dispatched) throws Exception
  {
    final List<Pair<Repository, Payload>> repositoryPayloads = getRepositoryPayloads(context, dispatched);
    // The emptiness check runs before the attributes are read, so a request with no member
    // payloads gets not found even when those attributes are absent.
    if (repositoryPayloads.isEmpty()) {
      return notFound();
    }
    // Both attributes must already be set on the context when this handler runs; a missing one
    // makes checkNotNull throw NullPointerException instead of producing a response.
    final NugetServiceType nugetServiceType =
        Preconditions.checkNotNull(context.getAttributes().get(NugetServiceType.class));
    final AssetKind assetKind = Preconditions.checkNotNull(context.getAttributes().get(AssetKind.class));
    final Payload payload;
    // Only the two registration kinds are merged here; any other AssetKind reaching this handler
    // ends in UnsupportedOperationException carrying the kind's name.
    switch (assetKind) {
      // The Repository is kept beside each parsed index because the index facet rewrites member
      // URLs into group URLs and must know which member each index came from.
      case REGISTRATION_INDEX:
        // need to deserialize group member Responses to POJOs useful for our merging operation
        List<Pair<Repository, RegistrationIndex>> registrationIndexes = metadataManager.deserializeResponsesWithServiceIndex(
            repositoryPayloads,
            RegistrationIndex.class);
        //Merge registration responses according to nuget specification
        final RegistrationIndex registrationIndex =
            mergeIndexes(registrationIndexes, nugetServiceType, context.getRepository(), context);
        payload = metadataManager.toPayload(registrationIndex);
        break;
      // Unlike index merging, leaf merging is not given the context; it rewrites URLs from each
      // member's service index and the group URL alone.
      case REGISTRATION_LEAF:
        // need to deserialize group member Responses to POJOs useful for our merging operation
        List<Pair<Repository, RegistrationLeaf>> registrationLeaves = metadataManager.deserializeResponsesWithServiceIndex(
            repositoryPayloads,
            RegistrationLeaf.class);
        //Merge registration responses according to nuget specification
        final RegistrationLeaf registrationLeaf =
           mergeLeaves(registrationLeaves, nugetServiceType, context.getRepository());
        payload = metadataManager.toPayload(registrationLeaf);
        break;
      default:
        throw new UnsupportedOperationException(String.valueOf(assetKind));
    }
    return HttpResponses.ok(payload);
  }

  /**
   * Here the service type is not null-checked and is passed to the helper as is. The helper
   * receives every member of the group and returns, per member, the string paths to request, which
   * the inherited conversion turns into Request objects.
   */
  @Override
  protected List<Pair<Repository, List<Request>>> createRequestsToMembers(Context context) {
    // prepare the builders that we will use to handle incoming request paths
    NugetServiceType nugetServiceType = context.getAttributes().get(NugetServiceType.class);
    GroupFacet groupFacet = context.getRepository().facet(GroupFacet.class);
    List<Pair<Repository, List<String>>> requestList =
        nugetV3GroupHelper.buildMetadataRequests(nugetServiceType, groupFacet.members(), context);
    return getRequestsFromStringPaths(context, requestList);
  }

  private RegistrationIndex mergeIndexes(final List<Pair<Repository, RegistrationIndex>> registrationIndexes,
                                         final NugetServiceType nugetServiceType,
                                         final Repository repository,
                                         final Context context) {
    // The facet is looked up on the repository passed in, which doGet supplies as the group
    // repository from the context, so the group itself must carry this facet.
    final NugetV3GroupRegistrationIndexFacet registrationIndexFacet =
        repository.facet(NugetV3GroupRegistrationIndexFacet.class);
    return registrationIndexFacet.mergeResponses(registrationIndexes, nugetServiceType, context);
  }

  private RegistrationLeaf mergeLeaves(final List<Pair<Repository, RegistrationLeaf>> registrationLeaves,
      final NugetServiceType nugetServiceType,
      final Repository repository) {
    // As with indexes, the leaf facet comes from the group repository; its result is null when no
    // member's service index could be read.
    final NugetV3GroupRegistrationLeafFacet registrationLeafFacet =
        repository.facet(NugetV3GroupRegistrationLeafFacet.class);
    return registrationLeafFacet.mergeResponses(registrationLeaves, nugetServiceType);
  }

}
