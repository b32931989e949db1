/*
 * Sends audit and quarantine evaluation requests for assets to the remote repository client and
 * records the outcome on the stored asset. Each request lists the asset's path and a hash computed
 * for the repository's format. After the call returns, the asset is looked up again by path. The
 * result is saved only if that stored asset still has the same hash, so evaluations of assets
 * deleted or changed meanwhile are logged and dropped. Quarantine calls cover a single asset and
 * return ALLOW or DENY.
 */
package com.telralix.nexus.clm.internal.datastore;

import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationDataList;
import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationDataRequestList;
import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationDataRequestList.RepositoryComponentEvaluationDataRequest;
import com.telralix.clm.dto.model.policy.RepositoryPolicyEvaluationSummary;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.internal.QuarantineStatus;
import com.telralix.nexus.clm.internal.RestClientProvider;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.ImmutableList.of;
import static com.telralix.nexus.clm.internal.util.RepositoryFormatUtil.getHashCode;
import static com.telralix.nexus.clm.internal.util.RepositoryFormatUtil.resolveRepositoryFormat;
import static java.lang.System.currentTimeMillis;

/**
 * Sender of component evaluation requests. Provides means of sending asset evaluation requests in support of audit
 * and quarantine operations.
 */
@Component
@Scope("prototype")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class EvaluationSender
    extends ComponentSupport
{
  private final RestClientProvider restClientProvider;

  private final AssetAttributeStorage assetAttributeStorage;

  @Autowired
  public EvaluationSender(final RestClientProvider restClientProvider,
                          final AssetAttributeStorage assetAttributeStorage)
  {
    this.restClientProvider = checkNotNull(restClientProvider);
    this.assetAttributeStorage = checkNotNull(assetAttributeStorage);
  }

  public void sendAuditRequest(Asset asset, Repository repository, String cause) throws IOException {
    sendAuditRequest(of(asset), repository, cause);
  }

  public void sendAuditRequest(List<Asset> assets, Repository repository, String cause) throws IOException {
    // An empty list returns before any remote call or lookup.
    if (assets.isEmpty()) {
      return;
    }

    ContentFacet content = repository.facet(ContentFacet.class);

    // The remote evaluation runs before the timestamp is taken, so the recorded audit time is
    // after the request completed.
    RepositoryComponentEvaluationDataRequestList components = newRequestList(repository, assets, cause);
    restClientProvider.getRepositoryClient(repository.getName()).evaluateComponents(components);

    long timestamp = currentTimeMillis();
    String format = repository.getFormat().getValue();

    // Each asset gets its own stale check. One stale asset does not stop timestamps being written
    // for the rest.
    for (Asset asset : assets) {
      String evaluatedHash = getHashCode(asset, format);
      Optional<FluentAsset> storedAsset = content.assets().path(asset.path()).find();

      // Objects.equals treats two null hashes as a match, so such an asset is still stamped.
      if (storedAsset.isPresent() && Objects.equals(evaluatedHash, getHashCode(storedAsset.get(), format))) {
        assetAttributeStorage.setAuditTimestamp(repository, storedAsset.get(), timestamp);
      }
      else {
        log.debug("Ignored audit evaluation for stale asset {}:{}", repository.getName(), asset.path());
      }
    }
  }

  public QuarantineStatus sendQuarantineRequest(Asset asset, Repository repository, String cause) throws IOException {
    RepositoryComponentEvaluationDataRequestList components = newRequestList(repository, of(asset), cause);
    RepositoryComponentEvaluationDataList results =
        restClientProvider.getRepositoryClient(repository.getName()).evaluateComponentWithQuarantine(components);

    // A null or empty response counts as DENY, and nothing is written to the asset.
    if (results == null || results.isEmpty()) {
      return QuarantineStatus.DENY;
    }

    QuarantineStatus quarantineStatus = getQuarantineStatus(results);
    String format = repository.getFormat().getValue();
    String evaluatedHash = getHashCode(asset, format);
    long timestamp = currentTimeMillis();
    // The asset is looked up only after the remote call, so an asset replaced during evaluation
    // fails the hash check below.
    Optional<FluentAsset> storedAsset = repository.facet(ContentFacet.class).assets().path(asset.path()).find();

    if (storedAsset.isPresent() && Objects.equals(evaluatedHash, getHashCode(storedAsset.get(), format))) {
      assetAttributeStorage.setQuarantineStatus(repository, storedAsset.get(), quarantineStatus, timestamp);
    }
    else {
      log.debug("Ignored quarantine evaluation for stale asset {}:{}", repository.getName(), asset.path());
    }

    // The status is returned even when the asset was stale and nothing was stored.
    return quarantineStatus;
  }

  @Nullable
  public String getQuarantineReport(final Repository repository) {
    try {
      RepositoryPolicyEvaluationSummary result =
          restClientProvider.getRepositoryClient(repository.getName()).getPolicyEvaluationSummary();
      String serverUrl = restClientProvider.getServerUrl();
      return result.resolveReportUrl(serverUrl);
    }
    catch (IOException e) {
      log.warn("Unable to retrieve IQ report for {} repository", repository.getName(), e);
      return null;
    }
  }

  /**
   * The cause is set once on the list and shared by every asset in it.
   */
  private RepositoryComponentEvaluationDataRequestList newRequestList(Repository repository, List<Asset> assets, String cause) {
    String format = repository.getFormat().getValue();
    RepositoryComponentEvaluationDataRequestList requestList = new RepositoryComponentEvaluationDataRequestList(cause);
    for (Asset asset : assets) {
      RepositoryComponentEvaluationDataRequest request = newRequest(format, asset);
      requestList.components.add(request);
    }
    return requestList;
  }

  private RepositoryComponentEvaluationDataRequest newRequest(String format, Asset asset) {
    String hash = getHashCode(asset, format);
    // The hash here is the same value later compared with the stored asset's hash to detect stale
    // results.
    return new RepositoryComponentEvaluationDataRequest(resolveRepositoryFormat(format), asset.path(), hash);
  }

  private QuarantineStatus getQuarantineStatus(RepositoryComponentEvaluationDataList results) {
    // Only the first result is read, which matches the single asset sent by sendQuarantineRequest;
    // a true quarantine flag gives DENY.
    return results.componentEvalResults.get(0).quarantine ? QuarantineStatus.DENY : QuarantineStatus.ALLOW;
  }
}
