/*
 * Exposes a V2Manifest to the scanner: a config descriptor, its layers wrapped one by one, and two
 * format flags read from the raw "mediaType" JSON field rather than from getMediaType.
 */
package com.telralix.nexus.clm.firewall.docker.downloader;

import com.google.common.base.Preconditions;
import com.telralix.insight.scan.container.image.downloader.LayerDescriptorWrapper;
import com.telralix.insight.scan.container.image.downloader.ManifestWrapper;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Strings;
import org.sonatype.nexus.repository.docker.internal.DockerManifestLayer;
import org.sonatype.nexus.repository.docker.internal.V2Manifest;

public class NexusManifestWrapper
    implements ManifestWrapper
{
  private final V2Manifest manifest;

  public NexusManifestWrapper(final V2Manifest manifest) {
    Preconditions.checkNotNull(manifest);
    this.manifest = manifest;
  }

  @Override
  public LayerDescriptorWrapper getContainerConfiguration() {
    // Builds the config descriptor from the first referenced digest, with size 0 and the
    // manifest's own media type; get(0) throws if the manifest references no digests.
    DockerManifestLayer layer = new DockerManifestLayer(
        manifest.getMediaType(),
        0L,
        manifest.referencedDigests().get(0).toString(),
        null,
        null
    );
    return new NexusLayerDescriptorWrapper(layer);
  }

  @Override
  public List<LayerDescriptorWrapper> getLayers() {
    return manifest.getLayers().stream()
        .map(NexusLayerDescriptorWrapper::new)
        .collect(Collectors.toList());
  }

  @Override
  public boolean isV22Manifest() {
    // Case-insensitive match, so "Application/VND.Docker..." still counts; an index type also
    // returns true, though getImageInfo only wraps sub-manifests or plain manifests here.
    return Strings.CI.equalsAny(
        getManifestMediaType(),
        "application/vnd.docker.distribution.manifest.list.v2+json",
        "application/vnd.docker.distribution.manifest.v2+json"
    );
  }

  @Override
  public boolean isOciManifest() {
    return Strings.CI.equalsAny(
        getManifestMediaType(),
        "application/vnd.oci.image.index.v1+json",
        "application/vnd.oci.image.manifest.v1+json"
    );
  }
  
  private String getManifestMediaType() {
    Object manifestMediaType = manifest.getManifest().get("mediaType");
    // A missing field gives an empty string, so both format checks return false instead of
    // failing.
    return manifestMediaType != null ? manifestMediaType.toString() : "";
  }
}
