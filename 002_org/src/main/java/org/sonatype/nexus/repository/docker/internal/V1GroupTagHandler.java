/*
 * Builds the V1 tag list for a group repository by collecting member responses that succeeded with
 * content. It fails when there are none, passes a single one through untouched, and otherwise
 * reads each as a JSON map of tags. It merges them by writing the maps in reverse member order, so
 * that maps written later override earlier ones.
 */
package org.sonatype.nexus.repository.docker.internal;

import jakarta.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.sonatype.nexus.repository.Repository;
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

import static org.sonatype.nexus.repository.view.ContentTypes.APPLICATION_JSON;

/**
 * Handler to process {@code GET /v1/repositories/<name>/tags} requests for group repositories.
 */
@Component
@Singleton
public class V1GroupTagHandler
    extends GroupHandler
{
  /**
   * Dispatches the request to all member repositories.
   * <p>
   * A single successful response is returned as is. Otherwise the tag maps of all successful responses are
   * merged, with tags from earlier members taking precedence over those from later members.
   */
  @Override
  protected Response doGet(@Nonnull final Context context, @Nonnull final DispatchedRepositories dispatched)
      throws Exception
  {
    Repository repository = context.getRepository();
    GroupFacet groupFacet = repository.facet(GroupFacet.class);

    Map<Repository, Response> responses = getAll(context, groupFacet.members(), dispatched);
    // Only OK responses whose payload is Content are kept; the LinkedHashMap keeps the order that
    // getAll produced.
    Map<Repository, Response> okResponses = responses.entrySet().stream()
        .filter(e -> e.getValue().getStatus().getCode() == HttpStatus.OK)
        .filter(e -> e.getValue().getPayload() instanceof Content)
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));

    if(okResponses.isEmpty()) {
      throw new V1Exception.RepositoryNotFound();
    }

    // A single member's response is returned without parsing its JSON.
    if (okResponses.size() == 1) {
      return okResponses.values().iterator().next();
    }

    // readPayload wraps IOException in UncheckedIOException, which ends the whole request.
    List<Map<String, String>> tagsContent = okResponses.values().stream()
        .map(Response::getPayload)
        .filter(Objects::nonNull)
        .map(V1GroupTagHandler::readPayload)
        .collect(Collectors.toList());

    // For members A then B that both define "latest", the reversed list is [B, A], so A's value is
    // written last and wins.
    Collections.reverse(tagsContent);
    Map<String, String> tags = mergeTags(tagsContent);
    return HttpResponses.ok(new StringPayload(DockerFacetUtils.mapper.writeValueAsString(tags), APPLICATION_JSON));
  }

  /**
   * The HashMap identity is filled in place by putAll in list order, so later maps override
   * earlier keys; the key order of the result is not preserved.
   */
  private static Map<String, String> mergeTags(List<Map<String, String>> tagsContent) {
    return tagsContent.stream()
        .reduce(new HashMap<>(), (mergedTags, repoTags) -> {
          mergedTags.putAll(repoTags);
          return mergedTags;
        });
  }

  /**
   * Parses the payload with the shared mapper into a string-to-string tag map and closes the
   * stream afterwards.
   */
  private static Map<String, String> readPayload(Payload payload) {
    try(InputStream in = payload.openInputStream()) {
      return DockerFacetUtils.mapper.readValue(in, DockerFacetUtils.V1_TAG_TYPE_REF);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
