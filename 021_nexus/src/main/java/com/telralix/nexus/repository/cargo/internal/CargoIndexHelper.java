package com.telralix.nexus.repository.cargo.internal;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.view.Payload;

/**
 * Sparse index rules: where a crate's index file lives, the index line of a published version, and the
 * registry's config.json.
 */
public final class CargoIndexHelper
{
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private static final Pattern NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_-]{0,63}");

  private static final Pattern VERSION = Pattern.compile("[0-9A-Za-z.+-]+");

  private CargoIndexHelper() {
  }

  /**
   * The keys of a registry's config.json ("dl", "api", "auth-required").
   */
  public static NestedAttributesMap readConfigResponse(final Payload payload) throws IOException {
    try (InputStream in = payload.openInputStream()) {
      return new NestedAttributesMap("config", MAPPER.readValue(in, new TypeReference<Map<String, Object>>() { }));
    }
  }

  /**
   * The index file of a crate, by the lower-cased name: "/1/a", "/2/ab", "/3/a/abc", "/ab/cd/abcd...".
   */
  public static String indexPath(final String name) {
    String lower = name.toLowerCase(Locale.ROOT);
    switch (lower.length()) {
      case 1:
      case 2:
        return "/" + lower.length() + "/" + lower;
      case 3:
        return "/3/" + lower.charAt(0) + "/" + lower;
      default:
        return "/" + lower.substring(0, 2) + "/" + lower.substring(2, 4) + "/" + lower;
    }
  }

  public static String cratePath(final String name, final String version) {
    return "/crates/" + name + "/" + version + "/download";
  }

  /**
   * The index line of a version from the JSON metadata of a publish request; cksum is the SHA-256 of the crate.
   */
  public static CargoManifest toManifest(final byte[] metadata, final String cksum) throws IOException {
    JsonNode json = MAPPER.readTree(metadata);
    CargoManifest manifest = new CargoManifest();
    manifest.name = json.path("name").asText();
    manifest.vers = json.path("vers").asText();
    if (!NAME.matcher(manifest.name).matches()) {
      throw new IllegalArgumentException("Invalid crate name: " + manifest.name);
    }
    if (!VERSION.matcher(manifest.vers).matches()) {
      throw new IllegalArgumentException("Invalid version of crate " + manifest.name + ": " + manifest.vers);
    }
    if (!json.path("deps").isArray() || !json.path("features").isObject()) {
      throw new IllegalArgumentException("Publish metadata of " + manifest.name + " lacks deps or features");
    }
    manifest.deps = CargoPackageDep.toCargoDeps(
        MAPPER.convertValue(json.path("deps"), new TypeReference<List<CargoPackageDep>>() { }));
    manifest.cksum = cksum;
    manifest.features = MAPPER.convertValue(json.path("features"), new TypeReference<Map<String, List<String>>>() { });
    manifest.links = json.path("links").textValue();
    return manifest;
  }
}
