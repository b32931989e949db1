/*
 * Builds a schema 1 manifest from a schema 2 manifest and its config. It walks config history
 * oldest first, pairing each non-empty entry with the next schema 2 layer and chaining v1 ids by
 * hashing the layer hash with the parent id. It then reverses the entries so the newest comes
 * first and adds the last history entry separately, with an id that also hashes the serialised
 * config. The result carries no signatures.
 */
package org.sonatype.nexus.repository.docker.internal;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Singleton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.springframework.stereotype.Component;

@Component
@Singleton
public class V2ManifestConfigDowngrader {
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  private static final String EMPTY_LAYER = "empty_layer";

  private static final String AUTHOR = "author";

  private static final String V_1_COMPATIBILITY = "v1Compatibility";

  private static final String BLOB_SUM = "blobSum";

  /**
   * Preconditions: history must be non-empty, and the count of non-empty history entries must not
   * exceed the manifest's layers; otherwise a get call throws IndexOutOfBoundsException.
   */
  public V2ManifestSchema1 downgrade(V2ManifestConfig config, V2ManifestSchema2 manifest, String name, String tag) throws IOException {

    List<Map<String, Object>> fsLayerList = new ArrayList<>();
    List<Map<String, Object>> history = new ArrayList<>();
    final String emptyDigest = "sha256:a3ed95caeb02ffe68cdd9fd84406680ae93d633cb16422d00e8a7c22955b46d4"; // The digest of an "empty layer" is always sha256:a3ed95caeb02ffe68cdd9fd84406680ae93d633cb16422d00e8a7c22955b46d4

    // Starts empty, so the oldest entry gets no parent key and its id hashes the layer hash
    // followed by a space only.
    String parent = "";
    // Advances only on non-empty entries. For history [layer, empty, layer, layer], the loop uses
    // layers 0 and 1, and the final entry takes layer 2.
    int layerCounter = 0;

    // Stops one short of the end; the newest entry is built after the loop.
    for (int historyindex = 0; historyindex < config.history().size() - 1; historyindex++) {
      Map<String, Object> hist = config.history().get(historyindex);
      String blobSum;
      boolean emptyLayer = false;
      // Boolean.TRUE.equals means an absent or non-boolean empty_layer counts as a real layer.
      if (Boolean.TRUE.equals(hist.get(EMPTY_LAYER))) {
        blobSum = emptyDigest;
        emptyLayer = true;
      } else {
        blobSum = manifest.layers().get(layerCounter).digest();
        layerCounter++;
      }
      String hash = DockerDigest.parse(blobSum).hash();
      // Each id is SHA-256 of "hash parent". The first is sha256("h0 "), the next sha256("h1 " +
      // id0), so every id depends on all older layers.
      String v1id = HashAlgorithm.SHA256.function().hashBytes((hash + " " + parent).getBytes()).toString();

      Map<String, Object> v1Compatibility = new HashMap<>();
      v1Compatibility.put("id", v1id);
      v1Compatibility.put("created", hist.get("created"));
      Optional.ofNullable(hist.get("comment")).ifPresent(comment -> v1Compatibility.put("comment", comment));
      Optional.ofNullable(hist.get(AUTHOR)).ifPresent(author -> v1Compatibility.put(AUTHOR, author));
      // created_by is nested as Cmd → container_config.
      Optional.ofNullable(hist.get("created_by")).ifPresent(createdBy -> v1Compatibility.put("Cmd", Map.of("container_config", createdBy)));
      Optional.of(parent).filter(p -> !p.isEmpty()).ifPresent(theParent -> v1Compatibility.put("parent", theParent));
      if (emptyLayer) {
        // Marks entries that were given emptyDigest.
        v1Compatibility.put("throwaway", true);
      }

      // v1Compatibility is stored as the text of a JSON string: its backslashes and double quotes backslash-escaped.
      history.add(Map.of(V_1_COMPATIBILITY, escapeJson(OBJECT_MAPPER.writeValueAsString(v1Compatibility))));
      fsLayerList.add(Map.of(BLOB_SUM, blobSum));
      parent = v1id;
    }

    // Schema 1 lists newest first. Both lists are reversed together so history and fsLayers stay
    // aligned index by index.
    Collections.reverse(history);
    Collections.reverse(fsLayerList);

    Map<String, Object> latestHistory = config.history().get(config.history().size() - 1);
    var emptyLayer = latestHistory.get(EMPTY_LAYER);
    String blobSum;
    if (Boolean.TRUE.equals(emptyLayer)) {
      blobSum = emptyDigest;
    } else {
      blobSum = manifest.layers().get(layerCounter).digest();
    }
    // Index 0 makes the newest layer first, matching the reversed lists.
    fsLayerList.add(0, Map.of(BLOB_SUM, blobSum));
    String hash = DockerDigest.parse(blobSum).hash();
    // Unlike the loop ids, this one appends the serialised config straight after the parent with
    // no separator, so the id changes if the config's JSON form changes.
    String dgst = HashAlgorithm.SHA256.function().hashBytes((hash + " " + parent + OBJECT_MAPPER.writeValueAsString(config)).getBytes()).toString();


    // Throwaway is set only when empty_layer is present and true.
    history.add(0, Map.of(V_1_COMPATIBILITY, makeV1CompatibilityFromConfig(config, dgst, parent, (emptyLayer != null && (boolean)emptyLayer))));

    List<V2ManifestSchema1.FsLayer> fsLayers = fsLayerList.stream()
        .map(layer -> new V2ManifestSchema1.FsLayer((String) layer.get(BLOB_SUM)))
        .collect(Collectors.toList());

    List<V2ManifestSchema1.History> historyList = history.stream()
        .map(hist -> new V2ManifestSchema1.History((String) hist.get(V_1_COMPATIBILITY)))
        .collect(Collectors.toList());

    // Signatures are passed as null, which NON_NULL inclusion on V2ManifestSchema1 leaves out of
    // the JSON.
    return new V2ManifestSchema1(V2Manifest.V2_MANIFEST_SCHEMA1_VERSION, name, tag, config.architecture(), fsLayers, historyList, null);
  }

  /**
   * Serialises the whole config under its JSON property names, minus rootfs and history, then adds
   * id and parent. Parent is never null when called from downgrade, so even a single-entry history
   * writes an empty parent.
   */
  private String makeV1CompatibilityFromConfig(V2ManifestConfig config, String v1Id, String parentV1id, boolean throwaway) throws IOException {
    Map<String, Object> configAsMap = OBJECT_MAPPER.convertValue(config, new TypeReference<>() {
    });
    // Only author is dropped when null; other null fields stay as JSON null under the default
    // mapper.
    if (configAsMap.get(AUTHOR) == null) {
      configAsMap.remove(AUTHOR);
    }
    configAsMap.remove("rootfs");
    configAsMap.remove("history");
    configAsMap.put("id", v1Id);
    if (parentV1id != null) {
      configAsMap.put("parent", parentV1id);
    }
    if (throwaway) {
      configAsMap.put("throwaway", true);
    }

    return escapeJson(OBJECT_MAPPER.writeValueAsString(configAsMap));
  }

  /**
   * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are not
   * doubled again. Example: {"a":"x\y"} becomes {\"a\":\"x\\y\"}.
   */
  private String escapeJson(String json) {
    return json.replace("\\", "\\\\").replace("\"", "\\\"");
  }
}
