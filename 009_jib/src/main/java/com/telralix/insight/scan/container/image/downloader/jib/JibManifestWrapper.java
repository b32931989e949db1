/*
 * Adapts a Jib manifest template, Docker V2.2 or OCI, to the scanner's manifest interface. Its
 * config and layer descriptors are wrapped on demand, so callers read digest strings and sizes
 * without touching Jib types.
 */
package com.telralix.insight.scan.container.image.downloader.jib;

import com.google.cloud.tools.jib.image.json.BuildableManifestTemplate;
import com.google.cloud.tools.jib.image.json.OciManifestTemplate;
import com.google.cloud.tools.jib.image.json.V22ManifestTemplate;
import com.telralix.insight.scan.container.image.downloader.LayerDescriptorWrapper;
import com.telralix.insight.scan.container.image.downloader.ManifestWrapper;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A Jib image manifest (Docker V2.2 or OCI) seen as the scanner's manifest.
 */
public class JibManifestWrapper implements ManifestWrapper {

  private final BuildableManifestTemplate manifest;

  public JibManifestWrapper(final BuildableManifestTemplate manifest) {
    this.manifest = manifest;
  }

  @Override
  public LayerDescriptorWrapper getContainerConfiguration() {
    BuildableManifestTemplate.ContentDescriptorTemplate config = manifest.getContainerConfiguration();
    // A manifest without a config descriptor gives null rather than a wrapper.
    return config == null ? null : new JibLayerDescriptorWrapper(config);
  }

  @Override
  public List<LayerDescriptorWrapper> getLayers() {
    // Each call returns a new list of fresh wrappers in manifest order; changing that list does
    // not touch the manifest.
    return manifest.getLayers().stream().map(JibLayerDescriptorWrapper::new).collect(Collectors.toList());
  }

  @Override
  public boolean isV22Manifest() {
    // The two checks are exclusive, and both are false for any other template type.
    return manifest instanceof V22ManifestTemplate;
  }

  @Override
  public boolean isOciManifest() {
    return manifest instanceof OciManifestTemplate;
  }

  private static class JibLayerDescriptorWrapper implements LayerDescriptorWrapper {

    private final BuildableManifestTemplate.ContentDescriptorTemplate descriptor;

    JibLayerDescriptorWrapper(final BuildableManifestTemplate.ContentDescriptorTemplate descriptor) {
      this.descriptor = descriptor;
    }

    @Override
    public String getDigest() {
      // A descriptor without a digest yields null; otherwise the result is the digest's string
      // form.
      return descriptor.getDigest() == null ? null : descriptor.getDigest().toString();
    }

    @Override
    public long getSize() {
      return descriptor.getSize();
    }
  }
}
