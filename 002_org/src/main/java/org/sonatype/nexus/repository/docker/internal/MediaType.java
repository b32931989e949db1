package org.sonatype.nexus.repository.docker.internal;

import java.util.List;
import java.util.Locale;

/**
 * Media types of Docker and OCI manifests; a kind may have several (Docker's and OCI's).
 */
public enum MediaType
{
  MANIFEST_V1("application/vnd.docker.distribution.manifest.v1+json",
      "application/vnd.docker.distribution.manifest.v1+prettyjws"),
  MANIFEST_V2("application/vnd.docker.distribution.manifest.v2+json", "application/vnd.oci.image.manifest.v1+json"),
  IMAGE_INDEX("application/vnd.docker.distribution.manifest.list.v2+json", "application/vnd.oci.image.index.v1+json"),
  CONFIG("application/vnd.docker.container.image.v1+json", "application/vnd.oci.image.config.v1+json"),
  /** An image's own manifest (not an index): the firewall's container evaluation names it so. */
  IMAGE_MANIFEST("application/vnd.docker.distribution.manifest.v2+json", "application/vnd.oci.image.manifest.v1+json");

  private final List<String> types;

  MediaType(final String... types) {
    this.types = List.of(types);
  }

  /**
   * Whether the content type (parameters ignored) is one of this kind's.
   */
  public boolean matches(final String contentType) {
    if (contentType == null) {
      return false;
    }
    int parameters = contentType.indexOf(';');
    String type = (parameters < 0 ? contentType : contentType.substring(0, parameters)).trim().toLowerCase(Locale.ROOT);
    return types.contains(type);
  }

  public String value() {
    return types.get(0);
  }
}
