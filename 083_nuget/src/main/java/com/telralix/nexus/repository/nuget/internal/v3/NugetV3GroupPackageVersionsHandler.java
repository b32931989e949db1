/*
 * Answers a group request for a package's version list. The member responses are gathered, each is
 * parsed as JSON into AvailableVersions, and the helper merges them into one object. That object
 * is written back as a JSON body with status 200.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.nuget.v3.models.AvailableVersions;

import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.group.GroupHandler;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetV3GroupPackageVersionsHandler
    extends NugetV3GroupAbstractHandler
{

  private final NugetV3GroupMetadataManager metadataManager;

  @Autowired
  public NugetV3GroupPackageVersionsHandler(final NugetV3GroupHelper nugetV3GroupHelper,
                                            final NugetV3GroupMetadataManager metadataManager)
  {
    super(nugetV3GroupHelper);
    this.metadataManager = metadataManager;
  }

  @Override
  protected Response doGet(@Nonnull final Context context, @Nonnull final GroupHandler.DispatchedRepositories dispatched) throws Exception {
    // Each pair keeps the member repository beside its payload. If any member's body is not valid
    // JSON for AvailableVersions, the parse below throws UncheckedIOException and the whole
    // request fails rather than skipping that member.
    final List<Pair<Repository, Payload>> repositoryPayloads = getRepositoryPayloads(context, dispatched);
    // When no member returned a payload there is nothing to merge, so the group answers not found
    // rather than an empty version list.
    if (repositoryPayloads.isEmpty()) {
      return notFound();
    }
    // need to deserialize group member Responses to POJOs useful for our merging operation
    List<AvailableVersions> listOfAvailableVersions = metadataManager.deserializeResponsesTo(
        repositoryPayloads,
        AvailableVersions.class);

    //Merge packageVersions responses according to nuget specification
    final AvailableVersions availableVersions = nugetV3GroupHelper.mergeAvailableVersions(listOfAvailableVersions);
    // The merged object is serialized with the same ObjectMapper used for parsing and wrapped as
    // application/json bytes; a serialization failure leaves doGet as an IOException.
    final Payload payload = metadataManager.toPayload(availableVersions);
    return HttpResponses.ok(payload);
  }

}
