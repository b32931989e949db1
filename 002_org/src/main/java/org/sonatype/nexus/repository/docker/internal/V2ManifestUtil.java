package org.sonatype.nexus.repository.docker.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import jakarta.inject.Singleton;
import org.sonatype.nexus.common.io.InputStreamSupplier;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.docker.internal.V2Manifest.SchemaVersion;
import org.springframework.stereotype.Component;

/**
 * Reads manifests sent to a registry and checks them against the name and tag they are sent under.
 */
@Component
@Singleton
public class V2ManifestUtil
{
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private static final TypeReference<Map<String, Object>> JSON_OBJECT = new TypeReference<>() { };

  /**
   * The manifest of the stream, its media type from the manifest or else the content type.
   *
   * @throws V2Exception when it is no JSON object of schema 1 or 2
   */
  public V2Manifest readManifest(final InputStreamSupplier manifest, final String name,
                                 @Nullable final String contentType) throws IOException
  {
    Map<String, Object> json;
    try (InputStream in = manifest.get()) {
      json = MAPPER.readValue(in, JSON_OBJECT);
    }
    catch (JacksonException e) {
      throw new V2Exception(V2Error.MANIFEST_INVALID.withDetail("manifest of " + name + " is no JSON object"));
    }
    Object version = json.get(V2Manifest.SCHEMA_VERSION);
    SchemaVersion schemaVersion;
    if (V2Manifest.V2_MANIFEST_SCHEMA1_VERSION.equals(version)) {
      schemaVersion = SchemaVersion.Schema1;
    }
    else if (V2Manifest.V2_MANIFEST_SCHEMA2_VERSION.equals(version)) {
      schemaVersion = SchemaVersion.Schema2;
    }
    else {
      throw new V2Exception(V2Error.MANIFEST_INVALID.withDetail("manifest version unknown: " + version));
    }
    String mediaType = json.get(V2Manifest.MEDIA_TYPE) instanceof String type ? type : contentType;
    List<DockerManifestLayer> layers = new ArrayList<>();
    if (json.get("layers") instanceof List<?> list) {
      list.forEach(layer -> layers.add(MAPPER.convertValue(layer, DockerManifestLayer.class)));
    }
    return new V2Manifest(schemaVersion, mediaType, json, layers);
  }

  /**
   * @throws V2Exception of the first fault when the manifest does not match the name and tag
   */
  public void validateManifest(final Repository repository, final String name, @Nullable final String tag,
                               final V2Manifest manifest)
  {
    List<V2Error> errors = new ArrayList<>();
    manifest.validateManifest(errors, name, tag);
    if (!errors.isEmpty()) {
      throw new V2Exception(errors.get(0));
    }
  }
}
