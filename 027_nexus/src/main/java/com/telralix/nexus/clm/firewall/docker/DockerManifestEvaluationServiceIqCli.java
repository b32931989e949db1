/*
 * Checks a proxied Docker manifest against firewall policy by running the IQ CLI policy evaluator
 * in-process, then turns its JSON result into a quarantine decision. evaluate first checks the
 * feature flag and the asset. It then prepares the work directory and base URL, and builds
 * command-line arguments from the CLM connector configuration, the repository's proxy and
 * httpclient attributes, and the component name and version. It runs the evaluator against a
 * temporary result file. processEvaluationResult reads that file, stores the scan id and image
 * public id on the asset through AssetAttributeStorage, and adds one evaluation entry.
 * getEvaluationReportUrl reads those two stored values back to build a report link.
 */
package com.telralix.nexus.clm.firewall.docker;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationData;
import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationDataList;
import com.telralix.insight.brain.client.JsonUtils;
import com.telralix.insight.brain.client.PolicyAction;
import com.telralix.insight.brain.client.RestClientFactory;
import com.telralix.insight.brain.client.ResultData;
import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.cli.DefaultPolicyEvaluator;
import com.telralix.insight.scan.cli.ExitException;
import com.telralix.insight.scan.cli.Parameters;
import com.telralix.insight.scan.cli.Scanner;
import com.telralix.insight.scan.client.ClientScanner;
import com.telralix.insight.scan.config.ScanPropertiesLoader;
import com.telralix.insight.scan.file.FileScanner;
import com.telralix.insight.scan.hash.internal.DefaultDigester;
import com.telralix.insight.scan.hash.internal.JavaDigester;
import com.telralix.insight.scan.model.io.ScanWriterFactory;
import com.telralix.nexus.clm.ClmAuthenticationType;
import com.telralix.nexus.clm.ClmConnector;
import com.telralix.nexus.clm.internal.datastore.AssetAttributeStorage;

import jakarta.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.bootstrap.entrypoint.configuration.ApplicationDirectories;
import org.sonatype.nexus.common.app.BaseUrlManager;
import org.sonatype.nexus.common.node.DeploymentAccess;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.view.Context;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * {@link DockerManifestEvaluationService} implementation that uses IQ CLI scanner to perform the
 * Docker image evaluation.
 */
@Singleton
@Service
public class DockerManifestEvaluationServiceIqCli
    extends ComponentSupport
    implements DockerManifestEvaluationService
{
  /**
   * Comes from nexus.container.images.eval.enabled, default true. When false, evaluate returns a
   * single not-quarantined entry and getEvaluationReportUrl returns null, with no other work done.
   */
  private final boolean containerImagesEvalEnabled;

  private final ClmConnector clmConnector;

  private final AssetAttributeStorage assetAttributeStorage;

  private final DeploymentAccess deploymentAccess;

  private final BaseUrlManager baseUrlManager;

  private final SecretsService secretsService;

  /**
   * Directory handed to the CLI as NEXUS_CONTAINER_IMAGE_SCAN_STORAGE_PATH. evaluate creates it on
   * first use rather than here.
   */
  private final Path workDirectory;

  @Autowired
  public DockerManifestEvaluationServiceIqCli(
      @Value("${nexus.container.images.eval.enabled:true}") boolean containerImagesEvalEnabled,
      final ClmConnector clmConnector,
      final AssetAttributeStorage assetAttributeStorage,
      final DeploymentAccess deploymentAccess,
      final BaseUrlManager baseUrlManager,
      final SecretsService secretsService,
      final ApplicationDirectories applicationDirectories,
      @Value("${nexus.firewall.container.workdirectory:}") String workDirectory)
  {
    this.containerImagesEvalEnabled = containerImagesEvalEnabled;
    this.clmConnector = clmConnector;
    this.assetAttributeStorage = assetAttributeStorage;
    this.deploymentAccess = deploymentAccess;
    this.baseUrlManager = baseUrlManager;
    this.secretsService = secretsService;
    // Resolved once here from the application directories and the
    // nexus.firewall.container.workdirectory property, whose default is empty.
    this.workDirectory = resolveWorkDirectory(applicationDirectories, workDirectory);
  }

  @Override
  public RepositoryComponentEvaluationDataList evaluate(final Context context, final Asset asset) {
    Repository repository = context.getRepository();

    RepositoryComponentEvaluationDataList evaluationResult = new RepositoryComponentEvaluationDataList();

    // A disabled feature is not an error: the caller gets exactly one entry whose quarantine flag
    // is false.
    if (!containerImagesEvalEnabled) {
      evaluationResult.componentEvalResults.add(new RepositoryComponentEvaluationData(false));
      return evaluationResult;
    }

    // Non-manifest assets, and manifests with no component, also get one not-quarantined entry.
    // Passing this check is what makes asset.component().get() further down succeed.
    if (!DockerManifestEvaluationUtils.isDockerManifest(asset)) {
      evaluationResult.componentEvalResults.add(new RepositoryComponentEvaluationData(false));
      return evaluationResult;
    }

    // The second exists() covers mkdirs returning false because the directory appeared between the
    // first check and the create call. Only when it still does not exist is this an error.
    if (!workDirectory.toFile().exists() && !workDirectory.toFile().mkdirs() && !workDirectory.toFile().exists()) {
      throw new DockerEvaluationIllegalStateException("Unable to create work directory: " + workDirectory);
    }

    // The base URL is passed as -rmbu, so a blank value fails here before any scan starts.
    if (StringUtils.isBlank(baseUrlManager.getOrDetect())) {
      throw new DockerEvaluationIllegalStateException(
          "Base URL cannot be determined, is mandatory for Docker manifest evaluation");
    }

    // An empty string means no user credentials and later switches the arguments to PKI
    // authentication. Only the USER authentication type produces "username:password".
    String credentials = "";
    if (clmConnector.getConfiguration() != null
        && ClmAuthenticationType.USER.equals(clmConnector.getConfiguration().getAuthenticationType()))
    {
      credentials = String.format(
          "%s:%s", clmConnector.getConfiguration().getUsername(), clmConnector.getConfiguration().getPassword());
    }

    // A remoteUrl ending in "/" loses that slash, so the image reference below reads
    // R/name:version rather than R//name:version. A missing remoteUrl ends up blank and is
    // rejected next.
    String remoteRegistryUrl = Strings.CS.removeEnd(repository.getConfiguration().attributes("proxy")
        .get("remoteUrl", String.class), "/");
    if (StringUtils.isBlank(remoteRegistryUrl)) {
      throw new DockerEvaluationIllegalStateException(
          "Remote registry URL not found for repository: " + repository.getName());
    }

    String remoteRegistryUsername = null;
    String remoteRegistryDecryptedPassword = null;

    // Remote registry login is optional; without an authentication entry both values stay null and
    // no registry credentials are passed.
    if (repository.getConfiguration().attributes("httpclient") != null
        && repository.getConfiguration().attributes("httpclient")
        .contains("authentication"))
    {
      // emptyIfNull turns an authentication key that maps to null into an empty map, so the
      // lookups below yield null instead of failing.
      Map<?, ?> authentication = MapUtils.emptyIfNull(repository.getConfiguration().attributes("httpclient")
          .get("authentication", Map.class));
      remoteRegistryUsername = authentication.get("username") != null ? authentication.get("username").toString() : null;
      // The stored password is encrypted; SecretsService decrypts it into plain text for the CLI
      // property.
      remoteRegistryDecryptedPassword = authentication.get("password") != null
          ? new String(secretsService.from(authentication.get("password").toString()).decrypt()) : null;
    }

    Component component = asset.component().get();
    log.debug("Evaluating Docker manifest for component: {}", component.name());

    File scanResultFile = null;
    // For example, remote "R", name "library/nginx" and version "1.25" give
    // "sonatypeFirewallContainer:R/library/nginx:1.25".
    String containerArgument =
        String.format("%s:%s/%s:%s", "sonatypeFirewallContainer", remoteRegistryUrl, component.name(),
            component.version());
    try {
      // Assigned inside the try so the finally block can delete it. If creation itself throws, the
      // variable stays null, which deleteQuietly ignores.
      scanResultFile = getFileForEvaluationResult();

      // The layout is fixed: index 0 is "-a" and index 1 the credentials, which the PKI branch
      // below depends on. This initial array has 18 elements.
      String[] args = {"-a", credentials,
          "-i", "ignored-application-id",
          "-t", "proxy",
          "-s", clmConnector.getConfiguration().getUrl(),
          "-r", scanResultFile.getAbsolutePath(),
          "-rmi", deploymentAccess.getId(),
          "-rmbu", baseUrlManager.getOrDetect(),
          "-rpi", repository.getName(),
          "-D", "NEXUS_CONTAINER_IMAGE_SCAN_STORAGE_PATH=" + workDirectory.toAbsolutePath()};

      // With no credentials, "-a" becomes "--pki-authentication" and the empty value at index 1 is
      // removed. The array then starts "--pki-authentication", "-i", and shrinks from 18 to 17
      // elements.
      if (credentials.isEmpty()) {
        args[0] = "--pki-authentication";
        args = ArrayUtils.remove(args, 1);
      }

      // Both username and password must be non-blank; a username without a password is not passed
      // at all.
      if (StringUtils.isNoneBlank(remoteRegistryUsername, remoteRegistryDecryptedPassword)) {
        // append remote registry credentials to args
        args = ArrayUtils.add(args, "-D");
        args = ArrayUtils.add(args, "NEXUS_CONTAINER_IMAGE_REGISTRY_USER=" + remoteRegistryUsername);
        args = ArrayUtils.add(args, "-D");
        args = ArrayUtils.add(args, "NEXUS_CONTAINER_IMAGE_REGISTRY_PASSWORD=" + remoteRegistryDecryptedPassword);
      }
      // The container reference always goes last, after every option.
      args = ArrayUtils.add(args, containerArgument);

      DefaultPolicyEvaluator evaluator = buildPolicyEvaluator();
      // A failing run surfaces as ExitException, which is handled separately because the result
      // file may still hold a usable result.
      evaluator.run(new Parameters(args));

      processEvaluationResult(repository, asset, component, scanResultFile, evaluationResult, null);
    }
    catch (ExitException e) {
      // Even after an exit, a result file with a policy action counts as a normal evaluation. Only
      // when none can be read does the exit's message become the error.
      processEvaluationResult(repository, asset, component, scanResultFile, evaluationResult, e);
    }
    catch (Exception e) {
      // This also catches and re-wraps the RuntimeException that processEvaluationResult throws on
      // the success path, so its message gains this prefix a second time.
      throw new RuntimeException("Error performing the container image evaluation: " + e.getMessage(), e);
    }
    finally {
      // The temporary result file is removed on every path, including errors.
      FileUtils.deleteQuietly(scanResultFile);
    }

    return evaluationResult;
  }

  @Override
  public String getEvaluationReportUrl(final Repository repository, final Asset asset) {
    if (!containerImagesEvalEnabled) {
      return null;
    }

    if (!DockerManifestEvaluationUtils.isDockerManifest(asset)) {
      return null;
    }

    // evaluate has no such guard; here a missing connector configuration just yields no URL.
    if (clmConnector.getConfiguration() == null) {
      log.warn("Cannot generate report URL for asset {}: CLM Connector configuration is not set", asset.path());
      return null;
    }

    // The trailing slash is stripped so the format below does not produce a double slash.
    String serverUrl = Strings.CS.removeEnd(clmConnector.getConfiguration().getUrl(), "/");
    String scanId = assetAttributeStorage.getLastScanId(asset);
    String containerImagePublicId = assetAttributeStorage.getContainerImagePublicId(asset);
    // If either value is blank on the given asset, the asset stored at the same path is read
    // instead. When that asset exists, both values are replaced from it, even one that was already
    // present.
    if (StringUtils.isAnyBlank(scanId, containerImagePublicId)) {
      // fill gaps from 'live' asset
      Optional<FluentAsset> storedAsset = repository.facet(ContentFacet.class).assets().path(asset.path()).find();
      if (storedAsset.isPresent()) {
        scanId = assetAttributeStorage.getLastScanId(storedAsset.get());
        containerImagePublicId = assetAttributeStorage.getContainerImagePublicId(storedAsset.get());
      }
    }
    if (StringUtils.isAnyBlank(scanId, containerImagePublicId)) {
      log.warn("Cannot generate report URL for asset {}: missing scanId or containerImagePublicId", asset.path());
      return null;
    }
    // For example, server "S", public id "P" and scan id "X" give
    // "S/ui/links/firewall/containerReport/P/report/X".
    String result = String.format("%s/ui/links/firewall/containerReport/%s/report/%s", serverUrl,
        containerImagePublicId, scanId);
    log.debug("Component report url is {} for docker manifest asset {}", result, asset.path());

    return result;
  }

  /**
   * Always either adds exactly one entry to evaluationResult or throws. A result file with a
   * policy action wins over exitException; otherwise the exit's message is preferred over the
   * generic missing-result message.
   */
  private void processEvaluationResult(
      final Repository repository,
      final Asset asset,
      final Component component,
      final File scanResultFile,
      final RepositoryComponentEvaluationDataList evaluationResult,
      final ExitException exitException)
  {
    String componentDisplayName = String.format("%s:%s", component.name(), component.version());

    // An empty or absent file skips parsing and falls through to the error paths below.
    if (scanResultFile != null && scanResultFile.exists() && scanResultFile.length() != 0) {
      try {
        ResultData resultData = JsonUtils.read(scanResultFile, ResultData.class);
        // A result without a policy action cannot be turned into a decision, so it is treated like
        // a missing file.
        if (resultData == null || StringUtils.isBlank(resultData.policyAction)) {
          if (exitException != null) {
            throw new RuntimeException("Error performing the container image evaluation: " + exitException.getMessage(),
                exitException);
          }

          throw new RuntimeException(
              "No result data found in the scan result file for component: " + componentDisplayName);
        }

        // Stored before the decision so that getEvaluationReportUrl can build a link for this
        // asset later.
        assetAttributeStorage.setLastScanId(repository, asset, resultData.scanId);
        assetAttributeStorage.setContainerImagePublicId(repository, asset, resultData.applicationId);
        // Only the FAIL action quarantines; any other non-blank action yields false.
        boolean isQuarantined = PolicyAction.FAIL.toString().equals(resultData.policyAction);
        evaluationResult.componentEvalResults.add(new RepositoryComponentEvaluationData(isQuarantined));
        return;
      }
      catch (IOException e) {
        log.error("Error processing the evaluation response file: {}", scanResultFile.getAbsolutePath(), e);
        throw new RuntimeException("Error processing the evaluation response for component: " + component.name(), e);
      }
    }

    // Reached when there is no usable result file.
    if (exitException != null) {
      throw new RuntimeException("Error performing the container image evaluation: " + exitException.getMessage(),
          exitException);
    }
    throw new RuntimeException("No scan result file found for component: " + componentDisplayName);
  }

  @VisibleForTesting
  File getFileForEvaluationResult() throws IOException {
    return File.createTempFile("docker-firewall-scan-result-", ".json");
  }

  @VisibleForTesting
  DefaultPolicyEvaluator buildPolicyEvaluator() {
    ScanPropertiesLoader configLoader = new ScanPropertiesLoader();
    ClientScanner clientScanner = new ClientScanner(log);
    FileScanner fileScanner = new FileScanner(new DefaultDigester(new JavaDigester()), new Anonymizer());
    ScanWriterFactory writerFactory = new ScanWriterFactory();
    Scanner scanner = new Scanner(configLoader, clientScanner, fileScanner, writerFactory);
    RestClientFactory restClientFactory = new RestClientFactory();
    return new DefaultPolicyEvaluator(scanner, restClientFactory);
  }
}
