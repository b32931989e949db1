/*
 * Serves a Cargo manifest for a group by merging the manifests returned by its members. Each
 * request first fetches the path from every member. It then looks up the merged copy already
 * stored in the group under the same path. If there is no stored copy, or the group facet judges
 * it stale against the member responses, the member manifests are parsed, merged and written back
 * to JSON. That result is given cache info, stored in the group and returned. Otherwise the stored
 * copy is returned as it is.
 */
package com.telralix.nexus.repository.cargo.internal.group;

import com.telralix.nexus.repository.cargo.internal.CargoManifest;
import com.telralix.nexus.repository.cargo.internal.ManifestUtils;
import com.telralix.nexus.repository.cargo.internal.facets.CargoContentFacet;

import jakarta.inject.Singleton;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.group.GroupFacet;
import org.sonatype.nexus.repository.group.GroupHandler;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.springframework.stereotype.Component;

@Component
@Singleton
public class CargoGroupManifiestHandler
    extends GroupHandler
{
  /**
   * Delegates to handleManifestRequest.
   */
  @Nonnull
  public Response doGet(@Nonnull final Context context, @Nonnull final DispatchedRepositories dispatched)
      throws Exception
  {
    return handleManifestRequest(context, dispatched);
  }

  /**
   * Member responses are fetched before the cache lookup because the staleness check compares
   * against them. As a result every request reaches all members, even when the stored copy is
   * served.
   */
  private Response handleManifestRequest(@Nonnull Context context, @Nonnull DispatchedRepositories dispatched) throws Exception {
    CargoGroupFacet groupFacet = context.getRepository().facet(CargoGroupFacet.class);
    CargoContentFacet contentFacet = context.getRepository().facet(CargoContentFacet.class);
    Map<Repository, Response> memberResponses = getAll(context, groupFacet.members(), dispatched);
    String path = context.getRequest().getPath();

    // The stored merged manifest is looked up under the same request path it was written to.
    Optional<Content> currentMergedContent = contentFacet.assets()
        .path(path)
        .find()
        .map(FluentAsset::download);

    // The short-circuit means isStale is only called when a stored copy exists.
    if (!currentMergedContent.isPresent() ||
        groupFacet.isStale(currentMergedContent.get(), memberResponses)) {
      return createAndStoreMergedManifest(path, memberResponses, groupFacet, contentFacet);
    }

    Content content = currentMergedContent.get();
    return HttpResponses.ok(content);
  }

  /**
   * Always rebuilds from the current member responses and overwrites the stored copy at the same
   * path.
   */
  private Response createAndStoreMergedManifest(final String path,
                                                final Map<Repository, Response> memberResponses,
                                                final GroupFacet groupFacet,
                                                final CargoContentFacet contentFacet)
      throws IOException
  {
    log.debug("Creating merged manifest for {}", path);

    // Every member response with status 200 and a payload is parsed.
    List<CargoManifest> manifestsLines = extractCargoManifests(memberResponses);
    // Combines entries from all members into one list, and writeManifestFile turns it back into
    // the JSON text that is served.
    List<CargoManifest> mergedManifests = ManifestUtils.mergeManifests(manifestsLines);
    String mergedManifestsStr =  ManifestUtils.writeManifestFile(mergedManifests);
    Payload payload = new StringPayload(mergedManifestsStr, "application/json");

    Content content = new Content(payload);
    // Cache information is recorded on the content's attributes before it is stored, so later
    // staleness checks have data to work with.
    groupFacet.maintainCacheInfo(content.getAttributes());
    contentFacet.put(path, content);

    return HttpResponses.ok(content);
  }

  /**
   * Member responses are flattened into one list of entries.
   */
  private List<CargoManifest> extractCargoManifests(final Map<Repository, Response> responses) {
    return responses.values().stream()
        .filter(response -> response.getStatus().getCode() == HttpStatus.OK)
        .map(Response::getPayload)
        .filter(Objects::nonNull)
        .map(this::readManifestFile)
        .flatMap(Collection::stream)
        .collect(Collectors.toList());
  }

  /**
   * An IOException from opening or parsing one member's payload is logged, and that member
   * contributes no entries, so the merge still goes ahead with the other members.
   */
  private List<CargoManifest> readManifestFile(final Payload payload) {
    try {
      return ManifestUtils.readInManifestFile(payload.openInputStream());
    }
    catch (IOException e) {
      log.warn("Failed to read Cargo manifest file", e);
      return Collections.emptyList();
    }
  }
}
