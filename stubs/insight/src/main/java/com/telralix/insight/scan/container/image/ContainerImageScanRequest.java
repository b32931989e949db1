// Stand-in for the outside scanner library: what container image to scan and how to download it.
package com.telralix.insight.scan.container.image;

import java.nio.file.Path;

import com.telralix.insight.scan.container.image.downloader.ContainerImageDownloader;

public class ContainerImageScanRequest
{
  private String registry;

  private String imageReference;

  private Path storagePath;

  private ContainerImageDownloader containerImageDownloader;

  public static Builder builder() {
    return new Builder();
  }

  public String getRegistry() {
    return registry;
  }

  public String getImageReference() {
    return imageReference;
  }

  public Path getStoragePath() {
    return storagePath;
  }

  public ContainerImageDownloader getContainerImageDownloader() {
    return containerImageDownloader;
  }

  public static class Builder
  {
    private final ContainerImageScanRequest request = new ContainerImageScanRequest();

    public Builder registry(final String registry) {
      request.registry = registry;
      return this;
    }

    public Builder imageReference(final String imageReference) {
      request.imageReference = imageReference;
      return this;
    }

    public Builder storagePath(final Path storagePath) {
      request.storagePath = storagePath;
      return this;
    }

    public Builder containerImageDownloader(final ContainerImageDownloader downloader) {
      request.containerImageDownloader = downloader;
      return this;
    }

    public ContainerImageScanRequest build() {
      return request;
    }
  }
}
