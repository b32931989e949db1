/*
 * Sends repository assets to IQ Server for policy evaluation and stores the outcome as firewall
 * attributes on the stored asset. Docker repositories go through the manifest evaluation service;
 * all other formats send a request list of resolved format, path and hash through the REST
 * repository client. An outcome is written only when the asset stored at the same path still has
 * the hash that was evaluated, so an asset replaced during evaluation does not receive a stale
 * timestamp or quarantine status. It also builds report links for a whole repository or for one
 * asset, returning null when the client throws IOException.
 */
package com.telralix.nexus.clm.internal.datastore;

import com.google.common.collect.ImmutableList;
import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationDataList;
import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationDataRequestList;
import com.telralix.clm.dto.model.policy.Action;
import com.telralix.clm.dto.model.policy.PolicyAlert;
import com.telralix.clm.dto.model.policy.PolicyFact;
import com.telralix.clm.dto.model.policy.RepositoryPolicyEvaluationSummary;
import com.telralix.clm.dto.model.repository.QuarantinedComponentReport;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.firewall.docker.DockerManifestEvaluationServiceProvider;
import com.telralix.nexus.clm.internal.QuarantineResult;
import com.telralix.nexus.clm.internal.QuarantineStatus;
import com.telralix.nexus.clm.internal.RestClientProvider;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.view.Context;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.clm.internal.QuarantineStatus.ALLOW;
import static com.telralix.nexus.clm.internal.QuarantineStatus.DENY;
import static com.telralix.nexus.clm.internal.util.RepositoryFormatUtil.getHashCode;
import static com.telralix.nexus.clm.internal.util.RepositoryFormatUtil.resolveRepositoryFormat;

/**
 * Sends evaluations to a designated IQ Server.
 */
@Component
@Scope("prototype")
@ConditionalOnEdition(community = true, pro = true, cloud = true)
public class DatastoreEvaluationSender
    extends ComponentSupport
{
  /**
   * Supplies a REST client for each repository name, plus the server URL that report links are
   * resolved against.
   */
  private final RestClientProvider restClientProvider;

  /**
   * Writes audit timestamps and quarantine status onto the stored asset once its hash has been
   * confirmed.
   */
  private final AssetAttributeStorage assetAttributeStorage;

  /**
   * Handles docker repositories in place of the REST client, for evaluations and for report links.
   */
  private final DockerManifestEvaluationServiceProvider dockerManifestEvaluationServiceProvider;

  @Autowired
  public DatastoreEvaluationSender(
      final RestClientProvider restClientProvider,
      final AssetAttributeStorage assetAttributeStorage,
      final DockerManifestEvaluationServiceProvider dockerManifestEvaluationServiceProvider)
  {
    this.restClientProvider = checkNotNull(restClientProvider);
    this.assetAttributeStorage = checkNotNull(assetAttributeStorage);
    this.dockerManifestEvaluationServiceProvider = checkNotNull(dockerManifestEvaluationServiceProvider);
  }

  /**
   * Single-asset form. It also checks the repository for null before delegating to the list form.
   */
  public void sendAuditRequest(final Asset component, final Context context, final String cause) throws IOException {
    checkNotNull(component);
    checkNotNull(context);
    checkNotNull(context.getRepository());
    checkNotNull(cause);
    sendAuditRequest(ImmutableList.of(component), context, cause);
  }

  public void sendAuditRequest(final List<Asset> components, final Context context, final String cause)
      throws IOException
  {
    checkNotNull(context);
    checkNotNull(cause);

    Repository repository = context.getRepository();
    checkNotNull(repository);

    // An empty list returns before any network call, and no timestamp is written.
    if (components.isEmpty()) {
      return;
    }

    // The raw format name picks the evaluation route and is passed to getHashCode for every hash
    // compared below.
    String repositoryFormat = repository.getFormat().getValue();

    if ("docker".equals(repositoryFormat)) {
      // Each docker asset is evaluated separately. The result lists are not used, since auditing
      // only records when the evaluation happened.
      components.forEach(component -> dockerManifestEvaluationServiceProvider.getService().evaluate(context, component));
    }
    else {
      // Every non-docker asset goes into one request that carries a single cause.
      RepositoryComponentEvaluationDataRequestList requestList =
          newRequestList(repositoryFormat, components, cause);
      restClientProvider.getRepositoryClient(repository.getName()).evaluateComponents(requestList);
    }

    // the same timestamp is recorded for all evaluated assets
    long timestamp = System.currentTimeMillis();

    // only record the timestamp when the stored asset still has the evaluated hash
    for (Asset component : components) {
      // The hash of the asset that was sent is compared with the hash of the asset now stored at
      // the same path. For example, if hash A was sent but the path has since been rewritten with
      // content of hash B, A does not equal B, so only the debug line is logged.
      String evaluatedHash = getHashCode(component, repositoryFormat);
      Optional<FluentAsset> storedAsset = repository.facet(ContentFacet.class)
          .assets()
          .path(component.path())
          .find();

      if (storedAsset.isPresent() && evaluatedHash.equals(getHashCode(storedAsset.get(), repositoryFormat))) {
        assetAttributeStorage.setAuditTimestamp(repository, storedAsset.get(), timestamp);
      }
      else if (log.isDebugEnabled()) {
        log.debug("Ignored audit evaluation for stale asset {}:{}", repository.getName(), component.path());
      }
    }
  }

  /**
   * Evaluates one asset and returns its quarantine status together with a summary of failing
   * policies, which may be null.
   */
  public QuarantineResult sendQuarantineRequest(final Asset component, final Context context, final String cause)
      throws IOException
  {
    checkNotNull(component);
    checkNotNull(context);
    checkNotNull(cause);

    Repository repository = context.getRepository();
    checkNotNull(repository);
    String repositoryFormat = repository.getFormat().getValue();

    RepositoryComponentEvaluationDataRequestList requestList =
        newRequestList(repositoryFormat, ImmutableList.of(component), cause);

    // The docker route evaluates the asset directly and does not use requestList.
    RepositoryComponentEvaluationDataList resultList = "docker".equals(repositoryFormat) ?
        dockerManifestEvaluationServiceProvider.getService().evaluate(context, component) :
        restClientProvider.getRepositoryClient(repository.getName()).evaluateComponentWithQuarantine(requestList);

    // A null or empty result is treated as DENY with no summary, and nothing is stored on the
    // asset.
    if (resultList == null || resultList.isEmpty()) {
      return new QuarantineResult(DENY);
    }

    // Only the first result is read, which matches the single asset that was sent.
    QuarantineStatus quarantineStatus = getQuarantineStatus(resultList);
    PolicyViolationSummary policyViolationSummary = extractPolicyViolationSummary(resultList);

    String evaluatedHash = getHashCode(component, repositoryFormat);
    long timestamp = System.currentTimeMillis();

    Optional<FluentAsset> storedAsset = repository.facet(ContentFacet.class)
        .assets()
        .path(component.path())
        .find();

    // Uses the same stale-asset check as the audit path. The result is returned to the caller
    // whether or not it was stored.
    if (storedAsset.isPresent() && evaluatedHash.equals(getHashCode(storedAsset.get(), repositoryFormat))) {
      assetAttributeStorage.setQuarantineStatus(repository, storedAsset.get(), quarantineStatus, timestamp);
    }
    else if (log.isDebugEnabled()) {
      log.debug("Ignored quarantine evaluation for stale asset {}:{}", repository.getName(), component.path());
    }

    return new QuarantineResult(quarantineStatus, policyViolationSummary);
  }

  @Nullable
  public String getQuarantineReport(final Repository repository) {
    checkNotNull(repository);
    try {
      RepositoryPolicyEvaluationSummary summary = restClientProvider.getRepositoryClient(repository.getName())
          .getPolicyEvaluationSummary();
      String serverUrl = restClientProvider.getServerUrl();
      // The summary resolves its report link against the configured IQ Server URL.
      return summary.resolveReportUrl(serverUrl);
    }
    catch (IOException e) {
      log.warn("Unable to retrieve the link to IQ Repository Results View for {} repository", repository.getName(), e);
    }
    return null;
  }

  @Nullable
  public String getQuarantinedComponentReport(final Repository repository, final Asset asset) {
    try {
      // Docker links come from the manifest evaluation service. Other formats look up the
      // quarantined component by asset path.
      if ("docker".equals(repository.getFormat().getValue())) {
        return dockerManifestEvaluationServiceProvider.getService().getEvaluationReportUrl(repository, asset);
      }

      QuarantinedComponentReport quarantinedComponentReport =
          restClientProvider.getRepositoryClient(repository.getName()).getQuarantinedComponentReport(asset.path());
      String serverUrl = restClientProvider.getServerUrl();
      return quarantinedComponentReport.resolveReportUrl(serverUrl);
    }
    catch (IOException e) {
      log.warn("Unable to retrieve the link to IQ Quarantined Component View for asset {}:{}",
          repository.getName(), asset.path(), e);
    }
    return null;
  }

  /**
   * Builds one request entry per asset, each holding the resolved format, the path and the hash,
   * under a single shared cause.
   */
  private RepositoryComponentEvaluationDataRequestList newRequestList(
      final String repositoryFormat,
      final List<Asset> assets,
      final String cause)
  {
    RepositoryComponentEvaluationDataRequestList requestList =
        new RepositoryComponentEvaluationDataRequestList(cause);
    for (Asset asset : assets) {
      requestList.components.add(newRequest(repositoryFormat, asset));
    }
    return requestList;
  }

  private RepositoryComponentEvaluationDataRequestList.RepositoryComponentEvaluationDataRequest newRequest(
      final String repositoryFormat,
      final Asset asset)
  {
    String hash = getHashCode(asset, repositoryFormat);
    // The format sent to the server is the resolved form, while the hash is computed from the raw
    // repository format name.
    String repositoryFormatResolved = resolveRepositoryFormat(repositoryFormat);
    return new RepositoryComponentEvaluationDataRequestList.RepositoryComponentEvaluationDataRequest(repositoryFormatResolved, asset.path(), hash);
  }

  private QuarantineStatus getQuarantineStatus(RepositoryComponentEvaluationDataList results) {
    // Reads index 0 without a check, so callers must pass a non-empty list, as
    // sendQuarantineRequest does after its empty check. A true quarantine flag maps to DENY and
    // false to ALLOW.
    return results.componentEvalResults.get(0).quarantine ? DENY : ALLOW;
  }

  @Nullable
  private PolicyViolationSummary extractPolicyViolationSummary(
      final RepositoryComponentEvaluationDataList resultList)
  {
    if (resultList == null || resultList.isEmpty()) {
      return null;
    }

    List<PolicyAlert> policyAlerts = resultList.componentEvalResults.get(0).policyAlerts;
    if (policyAlerts == null || policyAlerts.isEmpty()) {
      return null;
    }

    // Keeps only alerts that carry a "fail" action and orders them by threat level, highest first,
    // with a missing trigger counted as 0. For example, levels 3, 9 and a null trigger come out as
    // 9, 3, null.
    List<PolicyAlert> failAlerts = policyAlerts.stream()
        .filter(this::hasFailAction)
        .sorted(Comparator.comparingInt(
            (PolicyAlert alert) -> alert.getTrigger() == null ? 0 : alert.getTrigger().getThreatLevel()).reversed())
        .toList();

    if (failAlerts.isEmpty()) {
      return null;
    }

    // The alerts arrive sorted, so the builder receives the violated policies highest threat
    // first.
    PolicyViolationSummary.Builder builder = PolicyViolationSummary.builder();
    for (PolicyAlert alert : failAlerts) {
      PolicyFact trigger = alert.getTrigger();
      // Without a trigger an alert has neither a policy name nor a threat level, so it adds
      // nothing to the summary.
      if (trigger == null) {
        continue;
      }
      builder.addViolatedPolicy(
          new PolicyViolationSummary.ViolatedPolicy(trigger.getPolicyName(), trigger.getThreatLevel()));
    }
    // only return a summary when at least one violated policy was recorded
    PolicyViolationSummary summary = builder.build();
    return summary.getTotalViolationCount() > 0 ? summary : null;
  }

  /**
   * An alert is failing when any of its actions has the id "fail". A null or empty action list
   * counts as not failing.
   */
  private boolean hasFailAction(final PolicyAlert alert) {
    List<Action> actions = alert.getActions();
    if (actions == null || actions.isEmpty()) {
      return false;
    }
    return actions.stream().anyMatch(action -> "fail".equals(action.getActionTypeId()));
  }
}
