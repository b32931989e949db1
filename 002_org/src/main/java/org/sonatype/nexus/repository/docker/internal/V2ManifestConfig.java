/*
 * Jackson binding of an image config blob. Unknown properties are ignored, and snake_case names
 * are mapped through JsonProperty. The downgrader walks history and re-serialises the whole
 * record.
 */
package org.sonatype.nexus.repository.docker.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public record V2ManifestConfig(
    String architecture,
    String author,
    Map<String, Object> config,
    String container,
    @JsonProperty("container_config")
    Map<String, Object> containerConfig,
    String created,
    @JsonProperty("docker_version")
    String dockerVersion,
    String os,
    List<Map<String, Object>> history,
    Map<String, Object> rootfs) {}
