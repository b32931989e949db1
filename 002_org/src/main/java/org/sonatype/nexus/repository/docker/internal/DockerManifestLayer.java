/*
 * JSON shape of one manifest layer: unknown properties are ignored when reading, null fields
 * omitted when writing.
 */
package org.sonatype.nexus.repository.docker.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public record DockerManifestLayer (
    String mediaType,
    long size,
    String digest,
    List<String> urls,
    String blobSum
) {
}
