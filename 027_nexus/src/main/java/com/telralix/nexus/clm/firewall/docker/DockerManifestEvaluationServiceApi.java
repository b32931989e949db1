/*
 * Runs policy evaluation of Docker images pulled through a proxy repository and looks up their
 * report links. evaluate returns a single not-quarantined result when evaluation is disabled or
 * the asset is not a manifest. Otherwise it checks the work directory, base URL, remote registry
 * URL and owning component, then scans the image locally into a CycloneDX BOM. It submits the BOM
 * as JSON with polling and stores the returned scan and image ids as asset attributes.
 * getEvaluationReportUrl reads those stored ids back, so it can only build a link after evaluate
 * has succeeded for that asset.
 */
package com.telralix.nexus.clm.firewall.docker;

import com.codahale.metrics.MetricRegistry;
import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationData;
import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationDataList;
import com.telralix.clm.dto.model.policy.PolicyEvaluationPollingResult;
import com.telralix.clm.dto.model.policy.PolicyEvaluationStatus;
import com.telralix.clm.dto.model.policy.PolicyEvaluationSummary;
import com.telralix.clm.dto.model.repository.container.image.FirewallContainerImageEvaluationWithPollingResponse;
import com.telralix.insight.scan.container.image.ContainerImageScanRequest;
import com.telralix.insight.scan.container.image.Standalone;
import com.telralix.insight.scan.container.image.downloader.ContainerImageDownloader;
import com.telralix.nexus.clm.firewall.docker.downloader.NexusContainerImageDownloader;
import com.telralix.nexus.clm.internal.RestClientProvider;
import com.telralix.nexus.clm.internal.datastore.AssetAttributeStorage;

import jakarta.inject.Singleton;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.cyclonedx.Version;
import org.cyclonedx.generators.BomGeneratorFactory;
import org.cyclonedx.model.Bom;
import org.cyclonedx.model.Property;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.bootstrap.entrypoint.configuration.ApplicationDirectories;
import org.sonatype.nexus.common.app.BaseUrlManager;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.docker.internal.V2ManifestUtil;
import org.sonatype.nexus.repository.proxy.ProxyFacet;
import org.sonatype.nexus.repository.view.Context;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@Singleton
public class DockerManifestEvaluationServiceApi
    implements DockerManifestEvaluationService
{
  private static final Logger log = LoggerFactory.getLogger(DockerManifestEvaluationServiceApi.class);

  /**
   * Read from nexus.container.images.eval.enabled, default true; when false both public methods
   * return without contacting the server.
   */
  private final boolean containerImagesEvalEnabled;
  private final AssetAttributeStorage assetAttributeStorage;
  private final BaseUrlManager baseUrlManager;
  /**
   * Resolved once at construction; the directory itself is only created on the first evaluate call
   * that needs it.
   */
  private final Path workDirectory;
  private final RestClientProvider restClientProvider;
  private final V2ManifestUtil v2ManifestUtil;
  private final MetricRegistry metricRegistry;

  @Autowired
  public DockerManifestEvaluationServiceApi(
      @Value("${nexus.container.images.eval.enabled:true}") final boolean containerImagesEvalEnabled,
      final AssetAttributeStorage assetAttributeStorage,
      final BaseUrlManager baseUrlManager,
      final ApplicationDirectories applicationDirectories,
      @Value("${nexus.firewall.container.workdirectory:}") final String workDirectoryString,
      final RestClientProvider restClientProvider,
      V2ManifestUtil v2ManifestUtil,
      final MetricRegistry metricRegistry)
  {
    this.containerImagesEvalEnabled = containerImagesEvalEnabled;
    this.assetAttributeStorage = assetAttributeStorage;
    this.baseUrlManager = baseUrlManager;
    // With the property left empty this becomes the temporary directory plus
    // "sonatype-firewall-container-images".
    this.workDirectory = resolveWorkDirectory(applicationDirectories, workDirectoryString);
    this.restClientProvider = restClientProvider;
    this.v2ManifestUtil = v2ManifestUtil;
    this.metricRegistry = metricRegistry;
  }

  @Override
  public RepositoryComponentEvaluationDataList evaluate(final Context context, final Asset asset) {
    final Repository repository = context.getRepository();
    final RepositoryComponentEvaluationDataList evaluationResult = new RepositoryComponentEvaluationDataList();

    // A false entry marks the asset as not quarantined, the same meaning as the isQuarantined flag
    // added after a real evaluation.
    if (!containerImagesEvalEnabled ) {
      evaluationResult.componentEvalResults.add(new RepositoryComponentEvaluationData(false));
      return evaluationResult;
    }

    if (!DockerManifestEvaluationUtils.isDockerManifest(asset)) {
      evaluationResult.componentEvalResults.add(new RepositoryComponentEvaluationData(false));
      return evaluationResult;
    }

    // mkdirs returns false when another thread created the directory in the meantime, so the final
    // exists check keeps that race from being reported as a failure.
    if (!workDirectory.toFile().exists() && !workDirectory.toFile().mkdirs() && !workDirectory.toFile().exists()) {
      throw new DockerEvaluationIllegalStateException("Unable to create work directory: " + workDirectory);
    }

    // The base URL must be known before scanning because it is written into the BOM metadata
    // below.
    final String baseUrl = baseUrlManager.getOrDetect();
    if (StringUtils.isBlank(baseUrl)) {
      throw new DockerEvaluationIllegalStateException("Base URL is mandatory for Docker manifest evaluation");
    }

    final ProxyFacet proxyFacet = repository.facet(ProxyFacet.class);

    // The proxy's upstream address is passed to the scanner as the registry for the image.
    final URI remoteRegistryUri = proxyFacet.getRemoteUrl();
    if (remoteRegistryUri == null) {
      throw new DockerEvaluationIllegalStateException("Remote registry URL not found for repository: " + repository.getName());
    }

    // These checks sit outside the try below, so their DockerEvaluationIllegalStateException
    // reaches the caller unwrapped.
    final Component component = asset.component()
        .orElseThrow(() -> new DockerEvaluationIllegalStateException("Container image not identified"));
    // Built from the component's name and version, e.g. name "library/nginx" and version "1.25"
    // give "library/nginx:1.25".
    final var imageReference = String.format("%s:%s", component.name(), component.version());

    log.debug("Evaluating Docker manifest for component: {}", imageReference);

    // Every exception inside, including the RuntimeExceptions thrown below, is wrapped again, e.g.
    // a non-completed status with reason "timeout" surfaces as "Error performing the container
    // image evaluation: Error evaluating container image: timeout".
    try {
      // The downloader fetches image content through the current request context, and the scan
      // keeps its files under workDirectory.
      ContainerImageDownloader downloader = new NexusContainerImageDownloader(
          context,
          imageReference,
          v2ManifestUtil,
          metricRegistry);

      Bom bom = Standalone.scanOnDemandCycloneDx(ContainerImageScanRequest
          .builder()
          .registry(remoteRegistryUri.toString())
          .imageReference(imageReference)
          .storagePath(workDirectory)
          .containerImageDownloader(downloader)
          .build());

      // Set base URL property
      Property property = new Property();
      property.setName("Sonatype.NexusRepository.BaseUrl");
      property.setValue(baseUrl);
      bom.getMetadata().addProperty(property);
      // Serialized as CycloneDX 1.6 JSON, which is the payload sent for evaluation.
      var bomJson = BomGeneratorFactory.createJson(Version.VERSION_16, bom).toJsonString();

      // The client is chosen per repository name, so settings tied to that repository apply to the
      // request.
      FirewallContainerImageEvaluationWithPollingResponse evaluationWithPollingResponse =
          restClientProvider.getRepositoryClient(repository.getName()).evaluateContainerImageWithPolling(bomJson);

      PolicyEvaluationPollingResult policyEvaluationPollingResult = evaluationWithPollingResponse.getPollingResult();
      if (policyEvaluationPollingResult == null) {
        throw new RuntimeException("No polling result received from container image evaluation");
      }

      // Any status other than COMPLETED counts as failure, with the server's reason in the
      // message.
      if (policyEvaluationPollingResult.getStatus() != PolicyEvaluationStatus.COMPLETED) {
        throw new RuntimeException("Error evaluating container image: " + policyEvaluationPollingResult.getReason());
      }

      // Store scan information for future reference
      assetAttributeStorage.setLastScanId(repository, asset, policyEvaluationPollingResult.getScanReceipt().getScanId());
      // getEvaluationReportUrl later reads both image ids back to request the report link.
      assetAttributeStorage.setContainerImageId(repository, asset, evaluationWithPollingResponse.getContainerImageId());
      assetAttributeStorage.setContainerImagePublicId(repository, asset, evaluationWithPollingResponse.getContainerImagePublicId());

      // Quarantined when any action of any alert has type id "fail"; a result with no alerts gives
      // false.
      boolean isQuarantined = policyEvaluationPollingResult.getResult()
          .getAlerts()
          .stream()
          .flatMap(policyAlert -> policyAlert.getActions().stream())
          .anyMatch(action -> "fail".equals(action.getActionTypeId()));

      evaluationResult.componentEvalResults.add(new RepositoryComponentEvaluationData(isQuarantined));
    } catch (Exception e) {
      throw new RuntimeException("Error performing the container image evaluation: " + e.getMessage(), e);
    }

    return evaluationResult;
  }

  @Override
  public String getEvaluationReportUrl(final Repository repository, final Asset asset) {
    // null means no report link is available; the same two gates as evaluate apply.
    if (!containerImagesEvalEnabled ) {
      return null;
    }

    if (!DockerManifestEvaluationUtils.isDockerManifest(asset)) {
      return null;
    }

    // The attributes are read first from the asset passed in; the stored copy is consulted only
    // for those still blank.
    String containerImageId = assetAttributeStorage.getContainerImageId(asset);
    String containerImagePublicId = assetAttributeStorage.getContainerImagePublicId(asset);
    if (StringUtils.isAnyBlank(containerImageId, containerImagePublicId)) {
      // if attributes are missing, fetch the stored asset through the ContentFacet and read them from there
      Optional<FluentAsset> storedAsset = repository.facet(ContentFacet.class)
          .assets()
          .path(asset.path())
          .find();
      // Only blank values are filled from the stored asset, so a value already present on the
      // passed asset is kept.
      if(storedAsset.isPresent()) {
        if (StringUtils.isBlank(containerImageId)) {
          containerImageId = assetAttributeStorage.getContainerImageId(storedAsset.get());
        }

        if (StringUtils.isBlank(containerImagePublicId)) {
          containerImagePublicId = assetAttributeStorage.getContainerImagePublicId(storedAsset.get());
        }
      }
    }

    // The lookup goes ahead when at least one id is present; only when both are blank is there no
    // link.
    if (StringUtils.isAllBlank(containerImageId, containerImagePublicId)) {
      log.warn("Cannot generate report URL for asset {}: missing container image IDs", asset.path());
      return null;
    }

    try {
      PolicyEvaluationSummary  summary = restClientProvider.getRepositoryClient(repository.getName())
          .getContainerImageReportUrl(StringUtils.defaultIfBlank(containerImageId, containerImagePublicId));
      // The summary's report URL is resolved against the server URL known to the client provider.
      return summary.resolveReportUrl(restClientProvider.getServerUrl());
    }
    catch (IOException e) {
      // Rethrown unchecked so callers of the interface need no checked IOException handling.
      throw new UncheckedIOException(e);
    }
  }
}
