// Stand-in for the outside scanner library: scans a container image into a CycloneDX bill of materials: the image and each of its layers (by digest), downloaded into the storage path.
package com.telralix.insight.scan.container.image;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.telralix.insight.scan.container.image.downloader.ContainerImageDownloader;
import com.telralix.insight.scan.container.image.downloader.ImageManifestInfo;
import com.telralix.insight.scan.container.image.downloader.LayerDescriptorWrapper;
import org.cyclonedx.model.Bom;
import org.cyclonedx.model.Component;
import org.cyclonedx.model.Hash;
import org.cyclonedx.model.Metadata;

public final class Standalone
{
  private Standalone() {
  }

  public static Bom scanOnDemandCycloneDx(final ContainerImageScanRequest request) throws Exception {
    ContainerImageDownloader downloader = request.getContainerImageDownloader();
    ImageManifestInfo info = downloader.getImageInfo();
    Path layers = Files.createDirectories(request.getStoragePath().resolve("layers"));

    Component image = new Component();
    image.setType(Component.Type.CONTAINER);
    image.setName(request.getImageReference());
    image.setBomRef(String.valueOf(info.getDigest()));

    List<Component> components = new ArrayList<>();
    for (LayerDescriptorWrapper layer : info.getManifest().getLayers()) {
      Path file = layers.resolve(layer.getDigest().replace(':', '_'));
      try {
        downloader.downloadLayerBlob(layer.getDigest(), file);
      }
      finally {
        Files.deleteIfExists(file);
      }
      Component component = new Component();
      component.setType(Component.Type.FILE);
      component.setName(layer.getDigest());
      component.setBomRef(layer.getDigest());
      String[] digest = layer.getDigest().split(":", 2);
      if (digest.length == 2 && "sha256".equals(digest[0])) {
        component.setHashes(List.of(new Hash(Hash.Algorithm.SHA_256, digest[1])));
      }
      components.add(component);
    }

    Bom bom = new Bom();
    Metadata metadata = new Metadata();
    metadata.setComponent(image);
    bom.setMetadata(metadata);
    bom.setComponents(components);
    return bom;
  }
}
