/*
 * Fetches a container image's manifest, config and layer blobs through a Nexus Docker proxy
 * repository, serving the scanner's ContainerImageDownloader calls. Every fetch builds a synthetic
 * GET Request on a /v2 path, wraps it in a new Context on the same repository with the caller's
 * local context attributes copied in, and passes it to the repository's ProxyFacet. getImageInfo
 * is the entry point: it reads the tag manifest and, for an index, asks DockerPlatformMatcher for
 * a digest matching the client's User-Agent, then tries that digest and every other listed one
 * until a sub-manifest loads. The scanner then calls downloadImageConfigSpec and downloadLayerBlob
 * with digests taken from the returned manifest, both going through downloadBlob.
 */
package com.telralix.nexus.clm.firewall.docker.downloader;

import com.codahale.metrics.MetricRegistry;
import com.telralix.insight.scan.container.image.ContainerImageScanException;
import com.telralix.insight.scan.container.image.CustomUtils;
import com.telralix.insight.scan.container.image.downloader.ContainerImageDownloader;
import com.telralix.insight.scan.container.image.downloader.ImageManifestInfo;
import com.telralix.insight.scan.container.image.vendor.originator.share.ScanResult;
import com.telralix.insight.scan.container.image.vendor.originator.share.scan.registry.ManifestInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.docker.internal.AssetKind;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.MediaType;
import org.sonatype.nexus.repository.docker.internal.V2Manifest;
import org.sonatype.nexus.repository.docker.internal.V2ManifestUtil;
import org.sonatype.nexus.repository.proxy.ProxyFacet;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.ViewUtils;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;

public class NexusContainerImageDownloader
    implements ContainerImageDownloader
{
  private static final Logger log = LoggerFactory.getLogger(NexusContainerImageDownloader.class);
  
  /**
   * Formatted with the image name and a digest; used both for layer and config blobs and for the
   * first attempt at fetching a sub-manifest.
   */
  private static final String V2_BLOBS_PATH = "/v2/%s/blobs/%s";

  /**
   * The greedy {name:.+} lets repository names containing slashes, such as "library/nginx", match
   * before the final "/blobs/".
   */
  private static final String V2_NAME_BLOBS_DIGEST_TOKEN_PATTERN = "/v2/{name:.+}/blobs/{digestAlg}:{digestHex}";

  private static final String V2_NAME_MANIFESTS_DIGEST_TOKEN_PATTERN = "/v2/{name:.+}/manifests/{digestAlg}:{digestHex}";
  
  private final Context context;
  private final Repository repository;
  private final String registry;
  private final String imageFullName;
  private final String tag;
  private final ProxyFacet proxyFacet;
  private final V2ManifestUtil v2ManifestUtil;
  private final MetricRegistry metricRegistry;


  public NexusContainerImageDownloader(
      final Context context,
      final String imageReference,
      final V2ManifestUtil v2ManifestUtil,
      final MetricRegistry metricRegistry)
  {
    this.context = context;
    this.repository = context.getRepository();
    this.v2ManifestUtil = v2ManifestUtil;
    this.metricRegistry = metricRegistry;

    this.proxyFacet = repository.facet(ProxyFacet.class);
    // Kept only for getRegistry and the debug log; requests themselves go through proxyFacet, not
    // this URL.
    this.registry = proxyFacet.getRemoteUrl().toString();

    // Splits on the last colon, e.g. "library/nginx:1.25" gives "library/nginx" and "1.25"; with
    // no colon the whole reference becomes the name and the tag is empty.
    this.imageFullName = StringUtils.substringBeforeLast(imageReference, ":");
    this.tag = StringUtils.substringAfterLast(imageReference, ":");
    
    log.debug("Initialized Nexus container registry client for {} -> {}", 
        imageReference, registry);
  }
  
 
  @Override
  public ImageManifestInfo getImageInfo() throws ContainerImageScanException {
    try {
      String manifestPath = String.format("/v2/%s/manifests/%s", imageFullName, tag);
      
      Request request = new Request.Builder()
          .action("GET")
          .path(manifestPath)
          .attribute(AssetKind.class.getName(), AssetKind.MANIFEST)
          .build();
      
      // A fresh Context per request keeps the caller's context unchanged, while the copied local
      // attributes carry its request state into the proxy call.
      Context newContext = new Context(repository, request);
      ViewUtils.copyLocalContextAttributes(context, newContext);
      
      // Closing the Content here releases it once the manifest has been parsed, on every return
      // and throw path.
      try (Content manifestContent = proxyFacet.get(newContext)) {
        // Thrown inside the outer try but passed through unchanged by the first catch, so it keeps
        // its not-found code.
        if (manifestContent == null) {
          throw new ContainerImageScanException(ScanResult.ScanErrorCode.SCAN_ERR_IMAGE_NOT_FOUND);
        }
        
        V2Manifest manifest = v2ManifestUtil.readManifest(
            manifestContent::openInputStream, 
            "manifest", 
            manifestContent.getContentType());
        
        // handle manifest list
        if (MediaType.IMAGE_INDEX.matches(manifest.getMediaType())) {
          // The original client's header, e.g. "docker/24 os/linux arch/arm64"; if it is missing
          // or lacks os or arch, the matcher returns the first listed digest instead.
          String userAgent = context.getRequest().getHeaders().get("User-Agent");

          // Raw JSON list of index entries, each a map with "digest" and "platform"; the cast is
          // unchecked.
          List<Map<String, Object>> manifestsList = (List<Map<String, Object>>) manifest.getManifest().get("manifests");
          String preferredDigest = DockerPlatformMatcher.findBestManifestDigest(manifestsList, userAgent);

          // preferredDigest may be null; the fallback then simply tries every listed digest in
          // index order.
          V2Manifest subManifest = tryGetManifestWithFallback(manifest.getListedManifests(), preferredDigest);

          // Layers come from the chosen sub-manifest, but the digest wrapper gets the index, so
          // its reported digest is the index's first listed manifest, which need not be the
          // platform that was picked.
          return new ImageManifestInfo(
              new NexusManifestWrapper(subManifest),
              new NexusDigestWrapper(manifest)
          );
        }
        else if (MediaType.IMAGE_MANIFEST.matches(manifest.getMediaType())) {
          return new ImageManifestInfo(
              new NexusManifestWrapper(manifest),
              new NexusDigestWrapper(manifest)
          );
        }

        // Thrown inside the try, so the generic catch reports it as SCAN_ERR_NETWORK.
        throw new UnsupportedOperationException("Unsupported manifest media type: " + manifest.getMediaType());
      }

    } catch (ContainerImageScanException e) {
      // Rethrown first so its own error code is not replaced by the network code below.
      throw e;
    } catch (Exception e) {
      // Any other failure, including manifest parse errors and unsupported media types, becomes a
      // network error with the cause attached.
      throw new ContainerImageScanException(ScanResult.ScanErrorCode.SCAN_ERR_NETWORK, e);
    }
  }

  @Override
  public File downloadLayerBlob(final String layerDigest, final Path layerPath) throws IOException {
    if (StringUtils.isBlank(layerDigest)) {
      throw new IllegalArgumentException("Layer digest cannot be null or empty");
    }

    // Fixed file name, so each layer needs its own layerPath; Files.copy without options throws
    // FileAlreadyExistsException if layer.tar already exists, and that IOException is rethrown as
    // is.
    File tarFile = layerPath.resolve("layer.tar").toFile();

    try (Content blobContent = downloadBlob(layerDigest)) {
      try (InputStream inputStream = blobContent.openInputStream() ) {
        Files.copy(inputStream, tarFile.toPath());
      }
    } catch (IOException e) {
      // IOExceptions, including downloadBlob's null-content error, pass through; other exceptions
      // are wrapped so callers only handle IOException.
      throw e;
    } catch (Exception e) {
      throw new IOException("Error downloading layer blob: " + e.getMessage(), e);
    }

    return tarFile;
  }

  @Override
  public ManifestInfo.ImageConfigSpec downloadImageConfigSpec(final String configDigest) throws IOException {
    if (StringUtils.isBlank(configDigest)) {
      throw new IllegalArgumentException("Config digest cannot be null or empty");
    }

    try (Content blobContent = downloadBlob(configDigest)) {
      try (InputStream inputStream = blobContent.openInputStream()) {
        // Parses the config blob's JSON straight from the stream into the scanner's config type.
        return CustomUtils.readJsonValue(inputStream, ManifestInfo.ImageConfigSpec.class);
      }
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException("Error downloading config: " + e.getMessage(), e);
    }
  }
  
  /**
   * Tries the preferred digest, then every listed digest except it, e.g. preferred B with listed
   * [A, B, C] gives B, A, C; for each one the blobs endpoint is tried before the manifests
   * endpoint, and the first readable sub-manifest wins. Both fetch helpers turn their own failures
   * into empty results, so lastException only holds errors from parsing or closing content; with
   * an empty list and no preferred digest it throws not-found at once.
   */
  private V2Manifest tryGetManifestWithFallback(
      final List<DockerDigest> allDigests,
      final String preferredDigest)
      throws ContainerImageScanException {

    Exception lastException = null;

    // Try preferred digest first
    List<String> digestsToTry = new ArrayList<>();
    if (StringUtils.isNotBlank(preferredDigest)) {
      digestsToTry.add(preferredDigest);
    }

    for (DockerDigest digest : allDigests) {
      String digestStr = digest.toString();
      // Compares DockerDigest's string form with the raw JSON string; if the two formats ever
      // differed, the preferred digest would just be tried twice.
      if (!digestStr.equals(preferredDigest)) {
        digestsToTry.add(digestStr);
      }
    }

    for (String digestToTry : digestsToTry) {
      try {
        // Optional.or is lazy, so the manifests endpoint is only requested when the blob attempt
        // gives nothing.
        try (Content subManifestContent = tryGetManifestAsBlob(digestToTry)
            .or(() -> tryGetManifestAsManifest(digestToTry))
            .orElse(null)) {
          
          if (subManifestContent != null) {
            V2Manifest subManifest = v2ManifestUtil.readManifest(
                subManifestContent::openInputStream,
                "manifest",
                subManifestContent.getContentType()
            );

            log.debug("Successfully retrieved manifest for digest: {}", digestToTry);
            return subManifest;
          }
        }
      } catch (Exception e) {
        log.debug("Failed to retrieve manifest for digest: {}", digestToTry, e);
        // Only the last failure is kept and attached to the final exception.
        lastException = e;
      }
    }

    if (lastException != null) {
      throw new ContainerImageScanException(ScanResult.ScanErrorCode.SCAN_ERR_IMAGE_NOT_FOUND, lastException);
    }
    throw new ContainerImageScanException(ScanResult.ScanErrorCode.SCAN_ERR_IMAGE_NOT_FOUND);

  }

  private Optional<Content> tryGetManifestAsBlob(final String manifestDigest) {
    // Counts every blob-endpoint attempt, letting the meters show how often the manifests-endpoint
    // fallback is needed.
    metricRegistry.meter(NexusContainerImageDownloader.class.getName() + ".tryGetManifestAsBlob").mark();
    try {
      // Request the sub-manifest through the blobs endpoint first
      String subManifestBlobPath = String.format(V2_BLOBS_PATH, imageFullName, manifestDigest);
      
      Request subManifestRequest = new Request.Builder()
          .action("GET")
          .path(subManifestBlobPath)
          .attribute(AssetKind.class.getName(), AssetKind.MANIFEST)
          .build();
      
      Context subManifestContext = new Context(repository, subManifestRequest);
      ViewUtils.copyLocalContextAttributes(context, subManifestContext);
      // Set after copying so BLOB overrides any AssetKind carried over from the caller's context,
      // while the request attribute stays MANIFEST.
      subManifestContext.setAttribute(AssetKind.class.getName(), AssetKind.BLOB);
      
      TokenMatcher tokenMatcher = new TokenMatcher(V2_NAME_BLOBS_DIGEST_TOKEN_PATTERN);
      // The boolean result is ignored; only the path against this pattern is matched.
      tokenMatcher.matches(subManifestContext);
      
      // A null response and any exception both become empty, which makes the caller fall through
      // to tryGetManifestAsManifest.
      return Optional.ofNullable(proxyFacet.get(subManifestContext));
    } catch (Exception e) {
      log.debug("Failed to retrieve manifest as blob for digest: {}", manifestDigest, e);
      return Optional.empty();
    }
  }

  private Optional<Content> tryGetManifestAsManifest(final String manifestDigest) {
    metricRegistry.meter(NexusContainerImageDownloader.class.getName() + ".tryGetManifestAsManifest").mark();
    // fallback if the manifest cannot be retrieved as a blob
    try {
      // Same path shape as the tag request in getImageInfo, but with the digest in place of the
      // tag.
      String manifestPath = String.format("/v2/%s/manifests/%s", imageFullName, manifestDigest);
      
      Request request = new Request.Builder()
          .action("GET")
          .path(manifestPath)
          .attribute(AssetKind.class.getName(), AssetKind.MANIFEST)
          .build();
      
      Context newContext = new Context(repository, request);
      ViewUtils.copyLocalContextAttributes(context, newContext);
      TokenMatcher tokenMatcher = new TokenMatcher(V2_NAME_MANIFESTS_DIGEST_TOKEN_PATTERN);
      tokenMatcher.matches(newContext);

      return Optional.ofNullable(proxyFacet.get(newContext));
    } catch (Exception e) {
      log.debug("Failed to retrieve manifest as manifest for digest: {}", manifestDigest, e);
      return Optional.empty();
    }
  }

  private Content downloadBlob(final String blobDigest) throws IOException {
    // Parses the digest before the path is built; a parse failure reaches callers' catch blocks
    // and, unless it is already an IOException, is wrapped in one.
    DockerDigest digest = DockerDigest.parse(blobDigest);
    String blobPath = String.format(V2_BLOBS_PATH, imageFullName, digest);
    Request request = new Request.Builder()
        .action("GET")
        .path(blobPath)
        .build();

    Context newContext = new Context(repository, request);
    ViewUtils.copyLocalContextAttributes(context, newContext);
    // Unlike the sub-manifest requests, AssetKind is set only on the context, not on the request.
    newContext.setAttribute(AssetKind.class.getName(), AssetKind.BLOB);

    TokenMatcher tokenMatcher = new TokenMatcher(V2_NAME_BLOBS_DIGEST_TOKEN_PATTERN);
    tokenMatcher.matches(newContext);
    Content content = proxyFacet.get(newContext);

    // The caller owns the returned Content and must close it, as both download methods do with
    // try-with-resources.
    if (content == null) {
      throw new IOException("Blob content is null for digest: " + blobDigest);
    }

    return content;
  }

  public String getRegistry() {
    return registry;
  }

  public String getImageFullName() {
    return imageFullName;
  }

  public String getTag() {
    return tag;
  }
}
