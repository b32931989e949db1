package org.sonatype.nexus.repository.docker.internal;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An image manifest of schema 2: its config and layers (unknown fields ignored).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record V2ManifestSchema2(int schemaVersion, String mediaType, DockerManifestLayer config,
                                List<DockerManifestLayer> layers)
{
}
