/*
 * Fetches a container image's manifest, config blob and layer blobs from a registry through a Jib
 * RegistryClient, mapping Jib failures to ContainerImageScanException codes. The public
 * constructor parses the image reference, builds the client and requests a Bearer token at once,
 * so construction already touches the network. getImageInfo resolves tags, manifest lists and OCI
 * indexes down to one buildable manifest; on a 401-style registry error it switches the same
 * client to Basic Auth and retries once. downloadLayerBlob and downloadImageConfigSpec then pull
 * blobs by digest through the shared registryClient.
 */
package com.telralix.insight.scan.container.image.downloader.jib;

import com.google.cloud.tools.jib.api.Credential;
import com.google.cloud.tools.jib.api.DescriptorDigest;
import com.google.cloud.tools.jib.api.ImageReference;
import com.google.cloud.tools.jib.api.InvalidImageReferenceException;
import com.google.cloud.tools.jib.api.LogEvent;
import com.google.cloud.tools.jib.api.RegistryAuthenticationFailedException;
import com.google.cloud.tools.jib.api.RegistryException;
import com.google.cloud.tools.jib.event.EventHandlers;
import com.google.cloud.tools.jib.http.FailoverHttpClient;
import com.google.cloud.tools.jib.image.json.BuildableManifestTemplate;
import com.google.cloud.tools.jib.image.json.ManifestTemplate;
import com.google.cloud.tools.jib.image.json.OciIndexTemplate;
import com.google.cloud.tools.jib.image.json.V21ManifestTemplate;
import com.google.cloud.tools.jib.image.json.V22ManifestListTemplate;
import com.google.cloud.tools.jib.registry.RegistryClient;
import com.telralix.insight.scan.container.image.ContainerImageScanException;
import com.telralix.insight.scan.container.image.CustomUtils;
import com.telralix.insight.scan.container.image.LayerDownloadMetrics;
import com.telralix.insight.scan.container.image.downloader.ContainerImageDownloader;
import com.telralix.insight.scan.container.image.downloader.ImageManifestInfo;
import com.telralix.insight.scan.container.image.vendor.originator.share.ScanResult;
import com.telralix.insight.scan.container.image.vendor.originator.share.scan.registry.ManifestInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestException;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloader implementation with jib.
 */
public class JibContainerImageDownloader implements ContainerImageDownloader {

  private static final Logger log = LoggerFactory.getLogger(JibContainerImageDownloader.class);
  /**
   * Passed to FailoverHttpClient so that its log events are discarded.
   */
  private static final Consumer<LogEvent> NOOP_LOG_EVENT_CONSUMER = ignored -> {
  };
  /**
   * Not final: initializeBearerAuthRegistryClient assigns it after the constructor has set
   * imageReference and the credentials.
   */
  private RegistryClient registryClient;
  private final ImageReference imageReference;
  private final String username;
  private final String password;

  // Constructor with optional authentication
  public JibContainerImageDownloader(String registry, String imageReferenceName, String username, String password)
      throws ContainerImageScanException {
    this.username = username;
    this.password = password;

    try {
      String fullRef = StringUtils.isNotBlank(registry)
          ? registry.replaceFirst("(?i)^https?://", "") + "/" + imageReferenceName
          : imageReferenceName;

      // Must be assigned before the Bearer setup below, because createRegistryClient reads its
      // registry and repository; the credentials are assigned earlier for the same reason.
      this.imageReference = ImageReference.parse(fullRef);

      // Start with Bearer token authentication
      initializeBearerAuthRegistryClient();

      log.debug("Initialized Jib registry client for {} -> {}", fullRef, imageReference.getRegistry());

    } catch (InvalidImageReferenceException e) {
      // A bad reference is an argument error and a failed token request an authentication error;
      // every other I/O or registry failure is reported as a network error.
      throw new ContainerImageScanException(ScanResult.ScanErrorCode.SCAN_ERR_ARGUMENT, e);
    } catch (RegistryAuthenticationFailedException e) {
      throw new ContainerImageScanException(ScanResult.ScanErrorCode.SCAN_ERR_AUTHENTICATION, e);
    } catch (IOException | RegistryException e) {
      throw new ContainerImageScanException(ScanResult.ScanErrorCode.SCAN_ERR_NETWORK, e);
    }
  }

  // Uses an already created registry client, without credentials
  JibContainerImageDownloader(RegistryClient registryClient, ImageReference imageReference) {
    // Skips parsing and token setup; with null credentials, initializeBasicAuthRegistryClient
    // changes nothing for this instance.
    this.registryClient = registryClient;
    this.imageReference = imageReference;
    this.username = null;
    this.password = null;
  }

  // Try Bearer token authentication first
  private void initializeBearerAuthRegistryClient() throws IOException, RegistryException {
    // Replaces any earlier client, so the Bearer token is obtained on a fresh client.
    this.registryClient = createRegistryClient();

    // Obtain a Bearer token for pulling
    registryClient.doPullBearerAuth();

    // Log the authentication attempt if credentials are provided
    if (username != null && password != null) {
      // Only logging depends on the credentials; the token request above runs with or without
      // them.
      log.info("Using Bearer Token authentication.");
    }
  }

  // Basic Auth, used only as fallback if Bearer Auth fails
  void initializeBasicAuthRegistryClient() {
    // Reconfigures the existing client instead of building a new one; without both credentials the
    // retry in getImageInfo repeats the same request unchanged.
    if (username != null && password != null) {
      registryClient.configureBasicAuth();
      log.info("Using Basic Auth with credentials.");
    }
  }

  private RegistryClient createRegistryClient() {
    // The credential is attached only when the username is non-blank, whereas the logging checks
    // elsewhere test only for null.
    return RegistryClient.factory(
            EventHandlers.NONE,
            imageReference.getRegistry(),
            imageReference.getRepository(),
            new FailoverHttpClient(false, false, NOOP_LOG_EVENT_CONSUMER))
        // Pass credentials to the client
        .setCredential(StringUtils.isNotBlank(username) ?
            Credential.from(username, password) : null)
        .newRegistryClient();
  }

  /*
    get image info from registry
   */
  @Override
  public ImageManifestInfo getImageInfo() throws ContainerImageScanException {
    try {
      return getImageInfoInternal();
    } catch (ContainerImageScanException e) {
      // Fallback happens once: a failure of the second getImageInfoInternal call propagates
      // without another check.
      if (isAuthenticationError(e)) {
        log.info("Bearer Token Auth failed, falling back to Basic Auth");
        initializeBasicAuthRegistryClient();
        return getImageInfoInternal();
      }
      throw e;
    }
  }

  private boolean isAuthenticationError(ContainerImageScanException e) {
    // Only RegistryException causes qualify, which getImageInfoInternal wraps as
    // SCAN_ERR_REGISTRY_API; network failures wrapping IOException never trigger the fallback.
    Throwable cause = e.getCause();
    if (!(cause instanceof RegistryException)) {
      return false;
    }
    String message = cause.getMessage();
    // Matching is by message text: any message containing "401", or "unauthorized" in any case,
    // counts as an authentication error.
    return message != null && (message.contains("401") || message.toLowerCase().contains("unauthorized"));
  }

  ImageManifestInfo getImageInfoInternal() throws ContainerImageScanException {

    try {

      // A reference without a tag is resolved as "latest".
      ManifestTemplate imageManifest = registryClient.pullManifest(imageReference.getTag().orElse("latest"))
          .getManifest();

      if (imageManifest instanceof V22ManifestListTemplate) {

        log.debug("manifest request result is manifest list, name: {}, tag: {}", imageReference.getRepository(), imageReference.getTag());
        V22ManifestListTemplate v22ManifestListTemplate = (V22ManifestListTemplate) imageManifest;
        List<V22ManifestListTemplate.ManifestDescriptorTemplate> manifests = v22ManifestListTemplate.getManifests();
        // Sorts the manifest's own list in place; the first entry under
        // ManifestComparatorByOSAndArch that has a digest is the platform image chosen.
        manifests.sort(new ManifestComparatorByOSAndArch());

        // An empty list, or one whose entries all lack digests, is reported as image not found.
        V22ManifestListTemplate.ManifestDescriptorTemplate manifest = manifests.stream().filter(manifestDescriptor -> manifestDescriptor.getDigest() != null)
            .findFirst()
            .orElseThrow(() -> new ContainerImageScanException(ScanResult.ScanErrorCode.SCAN_ERR_IMAGE_NOT_FOUND));
        // manifest digest
        DescriptorDigest manifestDigest = DescriptorDigest.fromDigest(Objects.requireNonNull(manifest.getDigest()));

        // The chosen platform manifest is fetched by its digest, and that manifest digest is what
        // the returned ImageManifestInfo carries.
        ManifestTemplate subManifest = registryClient.pullManifest(manifestDigest.toString()).getManifest();

        // A non-buildable platform manifest falls through to the unsupported-type error after the
        // branch chain.
        if (subManifest instanceof BuildableManifestTemplate) {
          return new ImageManifestInfo(new JibManifestWrapper((BuildableManifestTemplate) subManifest), new JibDigestWrapper(manifestDigest));
        }

      } else if (imageManifest instanceof OciIndexTemplate) {
        log.debug("manifest request result is OCI manifest list, name: {}, tag: {}", imageReference.getRepository(), imageReference.getTag());
        OciIndexTemplate ociIndexTemplate = (OciIndexTemplate) imageManifest;
        List<OciIndexTemplate.ManifestDescriptorTemplate> manifests = ociIndexTemplate.getManifests();
        manifests.sort(new ManifestComparatorByOSAndArch());

        OciIndexTemplate.ManifestDescriptorTemplate manifest = manifests.stream()
            .filter(manifestDescriptor -> manifestDescriptor.getDigest() != null)
            .findFirst()
            .orElseThrow(() -> new ContainerImageScanException(ScanResult.ScanErrorCode.SCAN_ERR_IMAGE_NOT_FOUND));

        // A malformed digest makes fromDigest throw DigestException, reported below as image not
        // found.
        DescriptorDigest manifestDigest = DescriptorDigest.fromDigest(String.valueOf(manifest.getDigest()));

        ManifestTemplate subManifest = registryClient.pullManifest(manifestDigest.toString()).getManifest();

        if (subManifest instanceof BuildableManifestTemplate) {
          return new ImageManifestInfo(new JibManifestWrapper((BuildableManifestTemplate) subManifest), new JibDigestWrapper(manifestDigest));
        }

      } else if (imageManifest instanceof BuildableManifestTemplate) {

        log.debug("manifest request result is {} manifest, name: {}, tag: {}", imageManifest.getManifestMediaType(), imageReference.getRepository(), imageReference.getTag());
        BuildableManifestTemplate buildableManifestTemplate = (BuildableManifestTemplate) imageManifest;

        // A manifest without a container configuration fails here with NullPointerException, which
        // none of the catch blocks map.
        BuildableManifestTemplate.ContentDescriptorTemplate containerConfiguration = Objects.requireNonNull(buildableManifestTemplate.getContainerConfiguration());
        // Unlike the list branches, this path wraps the container configuration digest, not a
        // manifest digest.
        DescriptorDigest manifestDigest = DescriptorDigest.fromDigest(String.valueOf(containerConfiguration.getDigest()));

        return new ImageManifestInfo(new JibManifestWrapper(buildableManifestTemplate), new JibDigestWrapper(manifestDigest));

      } else if (imageManifest instanceof V21ManifestTemplate) {
        log.debug("manifest request result is V2.1 manifest, name: {}, tag: {}", imageReference.getRepository(), imageReference.getTag());

        // UnsupportedOperationException is unchecked, so it leaves this method past the catch
        // blocks without becoming a ContainerImageScanException.
        throw new UnsupportedOperationException("Unsupported single manifest: " + imageManifest.getManifestMediaType());

      } else {

        log.error("Unsupported manifest type: {}", imageManifest.getManifestMediaType());
        throw new ContainerImageScanException(ScanResult.ScanErrorCode.SCAN_ERR_NOT_SUPPORT);
      }

      // Reached only when a manifest list or OCI index led to a sub-manifest that is not
      // buildable.
      log.error("Unsupported manifest type: {}", imageManifest.getManifestMediaType());
      throw new ContainerImageScanException(ScanResult.ScanErrorCode.SCAN_ERR_NOT_SUPPORT);

    } catch (RegistryException e) {
      // These are the exceptions isAuthenticationError inspects to decide on the Basic Auth retry.
      throw new ContainerImageScanException(ScanResult.ScanErrorCode.SCAN_ERR_REGISTRY_API, e);
    } catch (IOException e) {
      throw new ContainerImageScanException(ScanResult.ScanErrorCode.SCAN_ERR_NETWORK, e);
    } catch (DigestException e) {
      throw new ContainerImageScanException(ScanResult.ScanErrorCode.SCAN_ERR_IMAGE_NOT_FOUND, e);
    }
  }


  /**
   * Downloads layer blob by {@code layerDigest} into a {@code layer.tar} file under {@code layerPath}, then returns
   * that file.
   *
   * @param layerDigest the digest of the layer blob
   * @param layerPath   the local directory where the blob should be written to
   * @return the file the layer blob was written to
   * @throws IOException     when an I/O exception occurs
   * @throws DigestException when an unexpected digest is received
   */
  @Override
  public File downloadLayerBlob(String layerDigest, Path layerPath) throws IOException, DigestException {
    // Rejected before any file is opened, so a blank digest leaves layerPath untouched.
    if (StringUtils.isBlank(layerDigest)) {
      throw new IllegalArgumentException("Layer digest cannot be null or empty");
    }

    // The name is fixed, so a second call with the same layerPath overwrites the previous layer;
    // Files.newOutputStream does not create missing directories, so layerPath must already exist.
    File tarFile = layerPath.resolve("layer.tar").toFile();
    try (OutputStream outputStream = Files.newOutputStream(tarFile.toPath())) {
      // IMAGE metrics receive the blob size and running byte counts through the two listeners
      // passed to pullBlob.
      LayerDownloadMetrics imageLayerDownloadMetrics = LayerDownloadMetrics.getLayerDownloadMetricsInstance(LayerDownloadMetrics.LoggingProps.IMAGE);

      // A malformed digest throws DigestException to the caller, and the try block closes the file
      // stream on every exit.
      registryClient.pullBlob(
              DescriptorDigest.fromDigest(layerDigest),
              imageLayerDownloadMetrics.blobSizeListener(),
              imageLayerDownloadMetrics.writtenByteCountListener())
          .writeTo(outputStream);
    }

    return tarFile;
  }

  /**
   * Download ImageConfigSpec Info.
   */
  @Override
  public ManifestInfo.ImageConfigSpec downloadImageConfigSpec(String configDigest) throws IOException {
    if (StringUtils.isBlank(configDigest)) {
      throw new IllegalArgumentException("Config digest cannot be null or empty");
    }

    // The whole config blob is buffered in memory before parsing.
    byte[] imageConfigSpecBytes = null;

    try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
      // Config blobs are recorded under the MANIFEST metrics category, separate from layer
      // downloads.
      LayerDownloadMetrics manifestLayerDownloadMetrics = LayerDownloadMetrics.getLayerDownloadMetricsInstance(LayerDownloadMetrics.LoggingProps.MANIFEST);

      registryClient.pullBlob(
              DescriptorDigest.fromDigest(configDigest),
              manifestLayerDownloadMetrics.blobSizeListener(),
              manifestLayerDownloadMetrics.writtenByteCountListener())
          .writeTo(outputStream);

      imageConfigSpecBytes = outputStream.toByteArray();
    } catch (DigestException e) {
      // Unlike downloadLayerBlob, a malformed digest here becomes IllegalArgumentException instead
      // of DigestException.
      throw new IllegalArgumentException("Invalid config digest: " + configDigest, e);
    }

    try (ByteArrayInputStream inputStream = new ByteArrayInputStream(imageConfigSpecBytes)) {
      // Parsing happens after the download stream is closed, from a copy of the buffered bytes.
      return CustomUtils.readJsonValue(inputStream, ManifestInfo.ImageConfigSpec.class);
    }
  }

  @Override
  public String getRegistry() {
    return imageReference.getRegistry();
  }

  @Override
  public String getImageFullName() {
    // Returns the repository path only, without registry or tag.
    return imageReference.getRepository();
  }

  @Override
  public String getTag() {
    // Null for an untagged reference, even though manifest pulls fall back to "latest".
    return imageReference.getTag().orElse(null);
  }
}
