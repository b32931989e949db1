package org.sonatype.nexus.repository.docker.internal;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.sonatype.nexus.common.hash.HashAlgorithm;

/**
 * Shared pieces of the Docker facets: the JSON mapper, the type of a V1 tag list (tag to image id) and the
 * hashes taken of stored content.
 */
public final class DockerFacetUtils
{
  public static final ObjectMapper mapper = new ObjectMapper();

  public static final TypeReference<Map<String, String>> V1_TAG_TYPE_REF = new TypeReference<>() { };

  public static final List<HashAlgorithm> HASH_ALGORITHMS = List.of(HashAlgorithm.SHA1, HashAlgorithm.SHA256);

  private DockerFacetUtils() {
  }
}
