package com.telralix.nexus.repository.nuget.internal.v3;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This component is responsible of Serialization of Java Objects <-> JSON for Metadata support
 * <br>
 * We use Jackson for this job, as nuget content is pretty much JSON files.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetV3GroupMetadataManager
    extends ComponentSupport
{
  private final ObjectMapper objectMapper;

  @Autowired
  public NugetV3GroupMetadataManager(final ObjectMapper objectMapper) {
    this.objectMapper = Objects.requireNonNull(objectMapper);
  }

  /**
   * This method deserialize collection of responses (Payloads) to a list of data objects
   */
  public <T> List<T> deserializeResponsesTo(List<Pair<Repository, Payload>> payloads, Class<T> clazz) {
    // One result per payload, in input order; an empty list gives an empty list. If any payload
    // fails to parse, the whole call throws UncheckedIOException and returns nothing.
    return payloads.stream()
        .map(pair -> toDataObject(pair.getValue(), clazz))
        .collect(Collectors.toList());
  }

  /**
   * This method deserialize collection of responses (Payloads) to a list of data objects preserving the repository url
   */
  public <T> List<Pair<String, T>> deserializeResponses(List<Pair<Repository, Payload>> payloads, Class<T> clazz) {
    // Keys each result by the member repository's URL instead of the Repository itself, for
    // callers that only need the address.
    return payloads.stream()
        .map(pair -> Pair.of(pair.getKey().getUrl(), toDataObject(pair.getValue(), clazz)))
        .collect(Collectors.toList());
  }

  /**
   * This method deserialize collection of responses (Payloads) to a list of data objects preserving the repository
   * context. This is typically necessary when needing to return additional context information from foreign
   * repositories like repository base address for example.
   *
   */
  public <T> List<Pair<Repository, T>> deserializeResponsesWithServiceIndex(List<Pair<Repository, Payload>> payloads,
                                                                            Class<T> clazz)
  {
    // Keeps the member Repository so callers can look up its facets, such as its service index,
    // when rewriting URLs.
    return payloads.stream()
        .map(pair -> ImmutablePair.of(pair.getKey(), toDataObject(pair.getValue(), clazz)))
        .collect(Collectors.toList());
  }

  /**
   * This method builds a data object (pojo) of type T, from a response Payload
   */
  private <T> T toDataObject(Payload payload, Class<T> clazz) {
    // Fails fast on a null payload, before any stream is opened.
    Preconditions.checkNotNull(payload);
    // The stream is closed even when Jackson fails partway through parsing.
    try (InputStream inputStream = payload.openInputStream()) {
      return objectMapper.readValue(inputStream, clazz);
    }
    catch (IOException e) {
      // Wrapped because the callers run this inside stream lambdas, which cannot throw checked
      // exceptions.
      throw new UncheckedIOException(e);
    }
  }

  /**
   * This method builds a Payload from any data object (pojo) of type T
   */
  public <T> Payload toPayload(T dataObject) throws IOException {
    // Serializes the whole object into memory and labels it as JSON.
    byte[] metadata = objectMapper.writeValueAsBytes(dataObject);
    return new BytesPayload(metadata, "application/json");
  }
}
