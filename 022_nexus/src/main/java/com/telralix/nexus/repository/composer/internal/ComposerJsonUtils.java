/*
 * Reads and rewrites Composer JSON metadata with one shared Jackson mapper. generatePackagesJson
 * builds a root index that points clients at this repository's per-package metadata.
 * getZipUrlFromPackage finds the archive URL for one version in fetched package metadata.
 * replaceZipUrl points every version's archive URL at this repository and strips source entries.
 * Both lookup methods parse the payload into nested maps and find the version list under packages
 * by vendor and package name.
 */
package com.telralix.nexus.repository.composer.internal;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;

import jakarta.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.springframework.stereotype.Component;

@Component
@Singleton
public class ComposerJsonUtils
{
  private static final String PACKAGES = "packages";

  private static final String VERSION = "version";

  private static final String DIST = "dist";

  private static final String URL = "url";

  private static final String SOURCE = "source";

  /**
   * The doubled percent escapes String.format and leaves a literal %package% placeholder, so base
   * R gives R/p2/%package%.json.
   */
  private static final String METADATA_PATH = "%s/p2/%%package%%.json";

  private static final String METADATA_URL = "metadata-url";
  
  /**
   * A configured ObjectMapper can be used from many threads, so one static instance serves this
   * singleton.
   */
  private static final ObjectMapper mapper = new ObjectMapper();

  public Payload generatePackagesJson(final String repositoryUrl) {
    try {
      String metadataUrl = String.format(METADATA_PATH, repositoryUrl);
      return new StringPayload(
          mapper.writeValueAsString(Map.of(METADATA_URL, metadataUrl)),
          "application/json");
    } catch (IOException e) {
      // The checked serialization exception is wrapped as unchecked, so callers need not declare
      // it.
      throw new UncheckedIOException(e);
    }
  }

  public String getZipUrlFromPackage(String vendor, String packageName, String version, Payload payload)
      throws IOException
  {
    Map<String, Object> json = parseJson(payload);
    List<Map<String, Object>> packageList = getPackageList(json, vendor, packageName);
    if (packageList == null) {
      throw new IOException("version not found");
    }

    // The first entry whose version string matches exactly and that has a dist object with a url
    // wins. Entries lacking either are skipped, and if nothing matches an IOException is thrown.
    return packageList.stream()
        .filter(filterByVersion(version))
        .map(this::getDistMap)
        .filter(Objects::nonNull)
        .map(this::getUrl)
        .filter(Objects::nonNull)
        .findFirst()
        .orElseThrow(() -> new IOException("version not found"));
  }

  public Payload replaceZipUrl(String vendor, String packageName, String repoUrl, Payload payload) throws IOException {
    Map<String, Object> json = parseJson(payload);
    List<Map<String, Object>> packageList = getPackageList(json, vendor, packageName);

    if (packageList == null) {
      throw new IOException("package not found");
    }
    // Each version map is edited in place, so serializing json afterwards carries the new URLs.
    packageList.forEach(versionMap -> doReplace(versionMap,vendor,packageName,repoUrl));

    return new StringPayload(mapper.writeValueAsString(json), "application/json");
  }

  private void doReplace(final Map<String, Object> versionMap, final String vendor, final String packageName, final String repoUrl)
  {
    String version = versionMap.get(VERSION).toString();
    // For vendor v, package p, version 1.0 and base R, the URL is R/v/p/1.0/v-p-1.0.zip, which
    // matches the zip route pattern.
    String url = String.format("%s/%s/%s/%s/%s.zip",repoUrl,vendor,packageName,version,vendor+ "-" +packageName+"-"+version);

    // Removing source leaves dist as the only download location listed for the version.
    versionMap.remove(SOURCE);
    Object distValue = versionMap.get(DIST);
    if (distValue instanceof Map) {
      ((Map<String, Object>) distValue).put(URL, url);
    }
  }

  private Predicate<Map<String, Object>> filterByVersion(String version) {
    return map -> version.equals(map.get(VERSION));
  }

  private Map<String, Object> getDistMap(Map<String, Object> map) {
    Object distValue = map.get(DIST);
    return distValue instanceof Map ? (Map<String, Object>) distValue : null;
  }

  private String getUrl(Map<String, Object> map) {
    return (String) map.get(URL);
  }

  private List<Map<String, Object>> getPackageList(
      Map<String, Object> json, String vendor, String packageName)
  {
    Map<String, Object> packages = (Map<String, Object>) json.get(PACKAGES);
    // A ~dev suffix is stripped before lookup, so package p~dev reads the vendor/p entry. The
    // top-level packages object must be present.
    return (List<Map<String, Object>>) packages.get(String.format("%s/%s", vendor, packageName.replace("~dev", "")));
  }

  @VisibleForTesting
  Map<String, Object> parseJson(final Payload payload) throws IOException {
    // try-with-resources closes the payload stream even when parsing fails.
    try (InputStream in = payload.openInputStream()) {
      TypeReference<Map<String, Object>> typeReference = new TypeReference<>() {};
      return mapper.readValue(in, typeReference);
    }
  }
}
