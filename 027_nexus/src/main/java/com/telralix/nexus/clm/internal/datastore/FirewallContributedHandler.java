package com.telralix.nexus.clm.internal.datastore;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.ClmConnector;
import com.telralix.nexus.clm.RepositoryAttributeStorage;
import com.telralix.nexus.clm.firewall.docker.DockerEvaluationIllegalStateException;
import com.telralix.nexus.clm.firewall.docker.DockerManifestEvaluationServiceProvider;
import com.telralix.nexus.clm.internal.FirewallCooperation;
import com.telralix.nexus.clm.internal.IQErrorManager;
import com.telralix.nexus.clm.internal.QuarantineResult;
import com.telralix.nexus.clm.internal.QuarantineStatus;
import com.telralix.nexus.clm.internal.datastore.reporters.FirewallReportManager;
import com.telralix.nexus.clm.vulnerability.service.CustomQuarantineMessageService;

import java.io.IOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Optional;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.handlers.ContributedHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Handler to quarantine component assets and audit interrogation status.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class FirewallContributedHandler
    extends ComponentSupport
    implements ContributedHandler
{
  static final String ASSET_IS_QUARANTINED_ERROR_MESSAGE = "Requested item is quarantined";

  static final String IQ_SERVER_ERROR_MSG =
      "Can't obtain the quarantine status due to the error: %s. See nexus.log for more details or contact your Nexus Repository Manager administrator.";

  private final RepositoryAttributeStorage repositoryAttributeStorage;

  private final AssetAttributeStorage assetAttributeStorage;

  private final IsAssetAuditable isAssetAuditable;

  private final IsAssetQuarantinable isAssetQuarantinable;

  private final FirewallCooperation cooperation;

  private final DatastoreEvaluationSender evaluationSender;

  private final UnquarantinedComponentsUpdater unquarantinedComponentsUpdater;

  private final IQErrorManager iqErrorManager;

  private final CustomQuarantineMessageService customMessageService;

  private final ClmConnector clmConnector;

  private final FirewallReportManager firewallReportManager;

  private final DockerManifestEvaluationServiceProvider dockerManifestEvaluationServiceProvider;

  private final FirewallQuarantineBlockEventBuilder quarantineBlockEventBuilder;

  @Autowired
  public FirewallContributedHandler(final RepositoryAttributeStorage repositoryAttributeStorage,
                                    final AssetAttributeStorage assetAttributeStorage,
                                    final IsAssetAuditable isAssetAuditable,
                                    final IsAssetQuarantinable isAssetQuarantinable,
                                    final FirewallCooperation cooperation,
                                    final DatastoreEvaluationSender evaluationSender,
                                    final UnquarantinedComponentsUpdater unquarantinedComponentsUpdater,
                                    final IQErrorManager iqErrorManager,
                                    final CustomQuarantineMessageService customMessageService,
                                    final ClmConnector clmConnector,
                                    final FirewallReportManager firewallReportManager,
                                    final DockerManifestEvaluationServiceProvider dockerManifestEvaluationServiceProvider,
                                    final FirewallQuarantineBlockEventBuilder quarantineBlockEventBuilder)
  {
    this.repositoryAttributeStorage = checkNotNull(repositoryAttributeStorage);
    this.assetAttributeStorage = checkNotNull(assetAttributeStorage);
    this.isAssetAuditable = checkNotNull(isAssetAuditable);
    this.isAssetQuarantinable = checkNotNull(isAssetQuarantinable);
    this.cooperation = checkNotNull(cooperation);
    this.evaluationSender = checkNotNull(evaluationSender);
    this.unquarantinedComponentsUpdater = checkNotNull(unquarantinedComponentsUpdater);
    this.iqErrorManager = checkNotNull(iqErrorManager);
    this.customMessageService = checkNotNull(customMessageService);
    this.clmConnector = checkNotNull(clmConnector);
    this.firewallReportManager = firewallReportManager;
    this.dockerManifestEvaluationServiceProvider = checkNotNull(dockerManifestEvaluationServiceProvider);
    this.quarantineBlockEventBuilder = checkNotNull(quarantineBlockEventBuilder);
  }

  /**
   * If the request is for BROWSE/READ, determine if the asset is quarantined or is in need of auditing.
   */
  @Override
  public Response handle(final Context context) throws Exception {
    // The rest of the chain runs first because the Asset is read from the finished response's
    // payload. The quarantine check can therefore only replace a response that has already been
    // produced.
    Response response = context.proceed();

    String action = context.getRequest().getAction();
    Boolean allowedDuringLicenseViolation = false;
    // Only successful GET and HEAD responses are examined. Other actions and failed reads are
    // returned exactly as the chain produced them.
    if (("GET".equals(action) || "HEAD".equals(action)) && response.getStatus().isSuccessful()) {
      // This is null when the payload is not Content or carries no Asset attribute. The response
      // is then returned unchanged.
      Asset asset = getAssetFromPayload(response.getPayload());
      Repository repository = context.getRepository();
      String format = repository.getFormat().getValue();

      if (asset != null && repositoryAttributeStorage.isAuditEnabled(repository.getName()) &&
          isAssetAuditable.test(format, asset))
      {
        // Check if quarantined or not. Send off audit request if not.
        if ((clmConnector != null && clmConnector.isEnabled() && isAssetQuarantinable.test(repository, asset))) {
          // Quarantinable assets get the full status check, which may replace the response. Other
          // auditable assets only trigger an audit request and keep their original response.
          response = processQuarantineStatus(response, asset, context);
        }
        else {
          checkAuditStatus(context, asset);
        }
      }
    }

    return response;
  }

  /**
   * Fetch the quarantine status for an asset and replace the given {@link Response} with one that indicates
   * quarantine
   * status, or the queried response if not quarantined.
   */
  private Response processQuarantineStatus(Response response, Asset asset, Context context) {
    checkNotNull(asset);
    Response result = response;
    Repository repository = context.getRepository();
    Request request = context.getRequest();

    try {
      //capture persisted or cached asset status first
      QuarantineStatus originalStatus = assetAttributeStorage.getQuarantineStatus(asset);

      //then go and ensure we don't have a new status
      QuarantineResult quarantineResult = checkQuarantineStatus(context, asset, originalStatus);
      
      // A null result means no newer status was obtained, so the stored status stands. If that was
      // null too, newStatus stays null and the asset is blocked below.
      QuarantineStatus newStatus = quarantineResult != null ? quarantineResult.getStatus() : originalStatus;
      PolicyViolationSummary policyViolationSummary = quarantineResult != null ? quarantineResult.getPolicyViolationSummary() : null;

      // Any status other than ALLOW blocks, including null. Only DENY also posts an audit event.
      if (newStatus != QuarantineStatus.ALLOW) {
        log.info("Blocked serving of quarantined asset {}:{} because newStatus={}",
            repository.getName(), asset.path(), newStatus);

        // The URL is resolved once so the client message and the posted event carry the same link.
        // It may be null.
        String reportUrl = getReportUrl(repository, asset);
        result = maybeAddReportLink(repository, request, reportUrl);

        // For now, mark the response chain as completed since we're going to replace the response.
        // TODO Replace this weirdness with better means of indicating quarantine status when faults are ignored.
        result.getAttributes().set("USE_DISPATCHED_RESPONSE", true);

        // TODO: Don't add this header for the UI since we want better quarantine status reporting there?
        result.getHeaders().set("BYPASS_HTTP_ERRORS", "true");

        // Fire quarantine/block event for audit logging
        if (newStatus == QuarantineStatus.DENY) {
          // A null stored status means this request produced the first verdict, so the event is
          // QUARANTINED. A stored DENY means the asset was already held, so the event is BLOCKED.
          if (originalStatus == null) {
            // First-time detection - asset is newly quarantined
            quarantineBlockEventBuilder.buildAndPost(
                FirewallQuarantineBlockEvent.BlockStatus.QUARANTINED,
                asset,
                repository,
                reportUrl,
                policyViolationSummary);
          }
          else {
            // Repeat blocking - asset was already quarantined and is blocked again
            quarantineBlockEventBuilder.buildAndPost(
                FirewallQuarantineBlockEvent.BlockStatus.BLOCKED,
                asset,
                repository,
                reportUrl,
                policyViolationSummary);
          }
        }
      }
    }
    catch (RuntimeException | IOException e) {
      // Both IOExceptions and unchecked failures land here, including checked exceptions that
      // rethrow carries out of the cooperation callbacks.
      String errorMsg = String.format("Could not get latest quarantine status for asset %s:%s: %s",
          repository.getName(), asset.path(), e.getMessage());

      // The stack trace is attached only when debug logging is on. Otherwise just the message is
      // logged.
      log.warn(errorMsg, log.isDebugEnabled() ? e : null);

      // Report communication error
      iqErrorManager.addErrorMessage(repository.getName(), e);

      // In fail-open mode the response from the chain is kept, so the asset is still served.
      // Fail-closed mode replaces it with an error.
      if (!clmConnector.isFailOpenModeEnabled()) {
        //for failing closed build error response for client
        String message = String.format(IQ_SERVER_ERROR_MSG, e.getMessage());
        // A Docker evaluation in an illegal state yields 409. Every other failure yields 504.
        result = firewallReportManager.generateResponse(request, repository.getFormat().getValue(), message).status(e instanceof DockerEvaluationIllegalStateException
            ? Status.failure(409, message)
            : Status.failure(504, message)).build();
      }
    }

    return result;
  }

  private Response maybeAddReportLink(final Repository repository, final Request request,
                                                      final String reportUrl) {
    String message = getQuarantineMessage(reportUrl);
    String repositoryFormat = repository.getFormat().getValue();
    return buildErrorResponse(repositoryFormat, message, request);
  }

  /**
   * Docker assets use the manifest evaluation report. Other formats prefer the per-component
   * report and fall back to the repository-wide quarantine report when that is null.
   */
  private String getReportUrl(final Repository repository, final Asset asset) {
    String reportUrl;
    if ("docker".equals(repository.getFormat().getValue())) {
      reportUrl = dockerManifestEvaluationServiceProvider.getService().getEvaluationReportUrl(repository, asset);
    } else {
      reportUrl = evaluationSender.getQuarantinedComponentReport(repository, asset);
      if (reportUrl == null) {
        reportUrl = evaluationSender.getQuarantineReport(repository);
      }
    }
    return reportUrl;
  }
  @NotNull
  private String getQuarantineMessage(final String reportUrl) {
    String customMessage = customMessageService.getCustomQuarantineMessage();
    String message;
    if(reportUrl != null && customMessage != null) {
      message = String.format("%s -------------------->>> %s -------------------->>> FOR DETAILS SEE ------>>> %s <<<------",
              customMessage, ASSET_IS_QUARANTINED_ERROR_MESSAGE, reportUrl);
    }
    else if(reportUrl != null) {
      message = String.format("-------------------->>> %s -------------------->>> FOR DETAILS SEE ------>>> %s <<<------",
              ASSET_IS_QUARANTINED_ERROR_MESSAGE, reportUrl);
    }
    else if(customMessage != null) {
      message = String.format("%s -------------------->>> %s <<<--------------------", customMessage, ASSET_IS_QUARANTINED_ERROR_MESSAGE);
    }
    else {
      message = String.format("-------------------->>> %s <<<--------------------", ASSET_IS_QUARANTINED_ERROR_MESSAGE);
    }
    return message;
  }


  private Response buildErrorResponse(String repositoryFormat, String message, Request request) {
    return firewallReportManager.generateResponse(request, repositoryFormat, message).build();
  }

  /**
   * Extract an Asset from the Payload if available.
   */
  @Nullable
  private Asset getAssetFromPayload(final Payload payload) {
    // Returns null for non-Content payloads and when no Asset attribute is present.
    if (payload instanceof Content) {
      return ((Content) payload).getAttributes().get(Asset.class);
    }

    return null;
  }

  /**
   * Fetch the quarantine status for an asset, checking with IQ Server if necessary. If an existing quarantine status
   * doesn't exist, the request may also trigger a quarantine operation (such as for Unquarantined components).
   */
  @Nullable
  private QuarantineResult checkQuarantineStatus(final Context context,
                                                                   final Asset asset,
                                                                   final QuarantineStatus status)
      throws IOException
  {
    Repository repository = context.getRepository();
    // A stored ALLOW is returned without any remote call, so allowed assets are not re-evaluated
    // here.
    if (status == QuarantineStatus.ALLOW) {
      return new QuarantineResult(status);
    }

    // Only the paths below may contact IQ Server, so the repository's earlier error state is
    // cleared first. A failure re-adds it in the caller.
    final String repositoryName = repository.getName();

    // Reset error message reporting
    iqErrorManager.reset(repositoryName);

    if (status == null) {
      // If we have no Quarantine status, send a quarantine request.
      return sendQuarantineRequest(context, asset);
    }
    else if (status == QuarantineStatus.DENY) {
      // If we DO have a Quarantine status, there's something potentially changed since the last request.
      // IQ server will return a new status representing the asset, so we should reflect it here if it changed.
      return sendUnquarantineRequest(repository, asset);
    }
    else {
      // Any other stored status is returned as is, without a remote call.
      return new QuarantineResult(status);
    }
  }

  /**
   * TODO: Find and use the effective HTTP connection timeout setting for how long to wait.
   * Send a quarantine request asynchronously and return the result, or {@code null} if none is available.
   */
  private QuarantineResult sendQuarantineRequest(final Context context, final Asset asset) throws IOException {
    Repository repository = context.getRepository();
    String format = repository.getFormat().getValue();
    // This call is keyed by repository name plus asset path. The first callback returns a status
    // already in storage, and the second sends a new evaluation.
    return cooperation.cooperate(repository.getName() + ':' + asset.path(),
        () -> Optional.ofNullable(assetAttributeStorage.reloadQuarantineStatus(repository, asset))
            .map(QuarantineResult::new),
        () -> {
          try {
            return evaluationSender.sendQuarantineRequest(asset, context, "new_component");
          }
          catch (Throwable t) {
            // rethrow lets checked exceptions from the sender leave the lambda unwrapped, so the
            // caller's IOException handling still applies.
            throw rethrow(t);
          }
        },
        format);
  }

  /**
   * TODO: Find and use the effective HTTP connection timeout setting for how long to wait.
   * Send an unquarantine request asynchronously and return the result, or {@code null} if none is available.
   */
  @Nullable
  private QuarantineResult sendUnquarantineRequest(final Repository repository, final Asset asset) throws IOException {
    String format = repository.getFormat().getValue();
    // This call is keyed by repository name alone, matching the non-Docker branch, which refreshes
    // unquarantined components for the whole repository.
    return cooperation.cooperate(
        repository.getName(),
        () -> Optional.ofNullable(assetAttributeStorage.reloadQuarantineStatus(repository, asset))
            .map(QuarantineResult::new),
        () -> {
          try {
            // Refresh the list of unquarantined components and check for a status
            if (format.equals("docker")) {
              unquarantinedComponentsUpdater.requestAndUpdateUnquarantinedDockerComponent(repository, asset);
            } else {
              unquarantinedComponentsUpdater.requestAndUpdateUnquarantinedComponents(repository);
            }
            // The status is reread after the refresh so a released component shows its new status.
            QuarantineStatus reloadedStatus = assetAttributeStorage.reloadQuarantineStatus(repository, asset);
            // A null result makes the caller keep the stored DENY.
            return reloadedStatus != null ? new QuarantineResult(reloadedStatus) : null;
          }
          catch (Throwable t) {
            throw rethrow(t);
          }
        },
        format);
  }

  /**
   * An audit request is sent only when the asset has no audit timestamp yet. Failures are logged
   * and recorded but never alter the response.
   */
  private void checkAuditStatus(Context context, Asset asset) {
    Repository repository = context.getRepository();
    Long assetAuditTimestamp = assetAttributeStorage.getAuditTimestamp(asset);

    if (assetAuditTimestamp == null) {
      // While cached in memory, see if we can reuse the result of evaluating the repository in the past
      String repositoryName = repository.getName();
      Long repositoryAuditTimestamp = repositoryAttributeStorage.getAuditTimestamp(repositoryName);

      // A cached repository audit time lets assets whose blob predates that audit be skipped.
      if (repositoryAuditTimestamp != null) {
        // Skip when the blob is unknown or was created before the repository was audited
        OffsetDateTime repositoryAuditOffsetTime =
            OffsetDateTime.ofInstant(Instant.ofEpochMilli(repositoryAuditTimestamp), ZoneId.systemDefault());
        // An asset without a blob has a null time and is skipped as well.
        OffsetDateTime blobUpdatedTime =
            asset.blob().map(AssetBlob::blobCreated).orElse(null);

        // For example, with the repository audited at 10:00, a blob created at 09:30 is skipped
        // and one created at 10:05 is audited.
        if (blobUpdatedTime == null || blobUpdatedTime.isBefore(repositoryAuditOffsetTime)) {
          return;
        }
      }

      try {

        // Reset error message reporting
        iqErrorManager.reset(repositoryName);
        sendAuditRequest(context, asset);
      }
      catch (RuntimeException | IOException e) {
        Exception cause = log.isDebugEnabled() ? e : null;
        log.warn("Problem notifying IQ server of proxied asset {}:{}: {}",
            repository.getName(), asset.path(), e.getMessage(), cause);
        iqErrorManager.addErrorMessage(repositoryName, e);
      }
    }
  }

  private void sendAuditRequest(Context context, Asset asset) throws IOException {
    Repository repository = context.getRepository();
    final String format = repository.getFormat().getValue();

    cooperation.cooperate(
        repository.getName() + ':' + asset.path(),
        () -> Optional.ofNullable(assetAttributeStorage.reloadAuditTimestamp(repository, asset)),
        () -> {
          try {
            evaluationSender.sendAuditRequest(asset, context, "new_component");
          }
          catch (Throwable t) {
            throw rethrow(t);
          }
          // The result of this callback is not read by sendAuditRequest.
          return null;
        },
        format);
  }

  /**
   * Rethrows any throwable, checked or not, without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
    // The cast is erased at runtime, so the original throwable propagates unchanged. The
    // RuntimeException return type only lets callers write "throw rethrow(t)".
    throw (T) thrown;
  }
}
