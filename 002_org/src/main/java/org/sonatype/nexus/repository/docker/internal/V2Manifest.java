/*
 * Wraps a parsed manifest map together with its schema version and media type, so that request
 * handling can check it and list the blobs it points to. validateManifest appends problems to a
 * list supplied by the caller rather than throwing. referencedDigests reads raw keys from the map:
 * schema 1 blobSums, or schema 2 config and layer digests. A manifest list delegates to
 * getListedManifests. The typed layers list is held beside the map, and none of these methods
 * reads it.
 */
package org.sonatype.nexus.repository.docker.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper to convert manifest and better deal with requests regarding manifests.
 */
public class V2Manifest
{
  /**
   * Picks the branch taken in validateManifest and referencedDigests. A null version matches
   * neither value: validation reports it as unknown, and referencedDigests returns an empty list.
   */
  public enum SchemaVersion
  {
    Schema1,
    Schema2
  }

  private static final Logger log = LoggerFactory.getLogger(V2Manifest.class);

  /**
   * Numeric schemaVersion values; the downgrader writes the schema 1 value into the manifests it
   * builds.
   */
  public static final Integer V2_MANIFEST_SCHEMA1_VERSION = 1;

  public static final Integer V2_MANIFEST_SCHEMA2_VERSION = 2;

  /**
   * Keys looked up in the raw manifest map; a key that is absent yields null from the map.
   */
  public static final String NAME = "name";

  public static final String TAG = "tag";

  public static final String MEDIA_TYPE = "mediaType";

  public static final String SCHEMA_VERSION = "schemaVersion";

  public static final String FS_LAYERS = "fsLayers";

  public static final String BLOB_SUM = "blobSum";

  public static final String CONFIG = "config";

  public static final String DIGEST = "digest";

  private SchemaVersion schemaVersion;

  private String mediaType;

  // the manifest used in content exchange
  private final Map<String, Object> manifest;

  // helper structure
  private List<DockerManifestLayer> layers;

  /**
   * Delegates with a new, empty, mutable layer list.
   */
  public V2Manifest(final SchemaVersion schemaVersion, final String mediaType, final Map<String, Object> manifest) {
    this(schemaVersion, mediaType, manifest, new ArrayList<>());
  }

  /**
   * Stores the given map and list references as they are, so later changes the caller makes to
   * them show up here.
   */
  public V2Manifest(final SchemaVersion schemaVersion, final String mediaType, final Map<String, Object> manifest, final List<DockerManifestLayer> layers) {
    this.schemaVersion = schemaVersion;
    this.mediaType = mediaType;
    this.manifest = manifest;
    this.layers = layers;
  }

  /**
   * Validate if the content of the manifest complies with the constraints of V2 and with the coordinates in the URL
   */
  public void validateManifest(final List<V2Error> validationErrors, final String name, @Nullable final String tag) {

    // Only schema 1 bodies carry name and tag. For example, a request for name "library/app"
    // against a manifest whose name is "app" adds NAME_INVALID.
    if (SchemaVersion.Schema1 == schemaVersion) {
      // Objects.equals treats both sides null as a match, but a missing name key against a
      // non-null request name as a mismatch.
      if (!Objects.equals(name, manifest.get(NAME))) {
        log.error("Manifest contains incorrect name: {} for: {}/{}", manifest.get(NAME), name, tag);
        validationErrors
            .add(V2Error.NAME_INVALID.withDetail("name does not match manifest name: " + manifest.get(NAME)));
      }
      // A null tag skips the tag comparison entirely.
      if (tag != null && !tag.equals(manifest.get(TAG))) {
        log.error("Manifest contains incorrect tag: {} for: {}/{}", manifest.get(TAG), name, tag);
        validationErrors
            .add(V2Error.TAG_INVALID.withDetail("tag does not match manifest tag: " + manifest.get(TAG)));
      }
    }
    else if (SchemaVersion.Schema2 != schemaVersion) {
      // Schema 2 passes with no body checks; only a version that is neither value, such as null,
      // lands here.
      validationErrors.add(V2Error.MANIFEST_INVALID.withDetail("manifest version unknown: " + manifest.get(SCHEMA_VERSION)));
    }
  }

  /**
   * @return the list of digests referenced by this manifest.
   */
  public List<DockerDigest> referencedDigests() {
    final List<DockerDigest> digests = new ArrayList<>();

    if (SchemaVersion.Schema1 == schemaVersion) {
      // Schema 1 manifests are expected to carry fsLayers as a list of maps, each holding a
      // blobSum string.
      final List<Map<String, Object>> fsLayers = (List<Map<String, Object>>) manifest.get(FS_LAYERS);

      // add the digests of the different layers
      for (final Map<String, Object> fsLayer : fsLayers) {
        digests.add(DockerDigest.parse((String) fsLayer.get(BLOB_SUM)));
      }
    }
    else if (SchemaVersion.Schema2 == schemaVersion) {
      // add the config digest
      if (MediaType.IMAGE_INDEX.matches((String) manifest.get(MEDIA_TYPE)) ||
          (manifest.get(MEDIA_TYPE) == null && manifest.get(CONFIG) == null)) {
        // An image index, or a body with neither mediaType nor config, is treated as a list: its
        // child manifest digests take the place of a config digest. The layers scan below still
        // runs and normally finds nothing.
        digests.addAll(getListedManifests());
      }
      else {
        // Any other schema 2 body is expected to have a config map that holds a digest string.
        digests.add(DockerDigest.parse((String) ((Map) manifest.get(CONFIG)).get(DIGEST)));
      }

      // add the digests of the different layers
      List<Map> layers = Optional.ofNullable(manifest.get("layers"))
          .map(l -> (List<Map>) l)
          .orElse(Collections.emptyList());
      // Layers that carry urls are foreign and are not counted. Example: config plus three layers,
      // one with urls, gives three digests.
      layers.forEach(layer -> {
        if (layer.get("urls") != null) {
          log.debug("Skipping referenced digest for foreign layer: {}", layer);
        }
        else {
          digests.add(DockerDigest.parse((String) layer.get(DIGEST)));
        }
      });
    }

    // Schema 2 order: config digest or listed manifests first, then layer digests in manifest
    // order.
    return digests;
  }

  /**
   * @return the list of digests that are listed in the manifest list
   */
  public List<DockerDigest> getListedManifests() {
    List<DockerDigest> manifests = new ArrayList<>();
    // Reads the media type from the map, not from the mediaType field; the two can differ after
    // setMediaType.
    String mediaType = (String) manifest.get(MEDIA_TYPE);
    // A missing mediaType counts as a list. Any other explicit type returns an empty result, and
    // so does a missing manifests key.
    if (mediaType == null || MediaType.IMAGE_INDEX.matches(mediaType)) {
      Optional.ofNullable(manifest.get("manifests"))
          .map(l -> (List<Map>) l)
          .orElse(Collections.emptyList())
          .forEach(mfst -> manifests.add(DockerDigest.parse((String) mfst.get(DIGEST))));
    }
    return manifests;
  }

  public SchemaVersion getSchemaVersion() {
    return schemaVersion;
  }

  public void setSchemaVersion(final SchemaVersion schemaVersion) {
    this.schemaVersion = schemaVersion;
  }

  public String getMediaType() {
    return mediaType;
  }

  public void setMediaType(final String mediaType) {
    this.mediaType = mediaType;
  }

  /**
   * Returns the live map held by this object, not a copy.
   */
  public Map<String, Object> getManifest() {
    return manifest;
  }

  public List<DockerManifestLayer> getLayers() {
    return layers;
  }

  public void setLayers(final List<DockerManifestLayer> layers) {
    this.layers = layers;
  }
}
