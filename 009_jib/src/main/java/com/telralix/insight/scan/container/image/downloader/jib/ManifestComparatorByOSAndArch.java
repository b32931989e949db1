package com.telralix.insight.scan.container.image.downloader.jib;

import com.google.cloud.tools.jib.image.json.OciIndexTemplate;
import com.google.cloud.tools.jib.image.json.V22ManifestListTemplate;
import com.google.cloud.tools.jib.json.JsonTemplate;

import java.util.Comparator;

/**
 * Orders the entries of a manifest list or OCI index by platform: linux/amd64 first, then linux/arm64, then other
 * linux platforms, then the rest; entries without a platform come last. Equal entries keep their order.
 */
public class ManifestComparatorByOSAndArch implements Comparator<JsonTemplate> {

  @Override
  public int compare(final JsonTemplate first, final JsonTemplate second) {
    return Integer.compare(rank(first), rank(second));
  }

  private static int rank(final JsonTemplate entry) {
    String os = null;
    String architecture = null;
    if (entry instanceof V22ManifestListTemplate.ManifestDescriptorTemplate) {
      V22ManifestListTemplate.ManifestDescriptorTemplate.Platform platform =
          ((V22ManifestListTemplate.ManifestDescriptorTemplate) entry).getPlatform();
      if (platform != null) {
        os = platform.getOs();
        architecture = platform.getArchitecture();
      }
    }
    else if (entry instanceof OciIndexTemplate.ManifestDescriptorTemplate) {
      OciIndexTemplate.ManifestDescriptorTemplate.Platform platform =
          ((OciIndexTemplate.ManifestDescriptorTemplate) entry).getPlatform();
      if (platform != null) {
        os = platform.getOs();
        architecture = platform.getArchitecture();
      }
    }
    if (os == null) {
      return 4;
    }
    if (!"linux".equals(os)) {
      return 3;
    }
    return "amd64".equals(architecture) ? 0 : "arm64".equals(architecture) ? 1 : 2;
  }
}
