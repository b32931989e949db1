/*
 * Walks all assets of one repository a page at a time and feeds each one to a HealthCheckProcessor
 * obtained for this walk. beforeWalk hands the processor the scan rate and writer before any asset
 * is processed. afterWalk runs once the last page has been read. The cancelable is consulted
 * before every asset and once more after the walk.
 */
package com.telralix.nexus.plugins.healthcheck.task.datastore;

import com.google.common.base.Preconditions;
import com.telralix.insight.scan.model.io.ScanWriter;
import com.telralix.insight.scan.model.io.ScanWriterFactory;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.plugins.healthcheck.service.RepositoryHealthCheckConfigurationService;
import com.telralix.nexus.plugins.healthcheck.task.HealthCheckScannerSupport;

import jakarta.inject.Provider;

import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentAssets;
import org.sonatype.nexus.scheduling.Cancelable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@ConditionalOnEdition(cloud = true, pro = true, community = true)
public class HealthCheckScannerImpl
    extends HealthCheckScannerSupport
{
  /**
   * A provider is used instead of a single instance, so each processAssets call obtains a fresh
   * prototype processor and no state is shared between repository walks.
   */
  private final Provider<HealthCheckProcessor> rhcProcessorProvider;

  @Autowired
  public HealthCheckScannerImpl(final RepositoryHealthCheckConfigurationService configService,
                                final ScanWriterFactory scanWriterFactory,
                                final Provider<HealthCheckProcessor> rhcProcessorProvider)
  {
    super(configService, scanWriterFactory);
    this.rhcProcessorProvider = Preconditions.checkNotNull(rhcProcessorProvider);
  }

  @Override
  protected void processAssets(
      final Cancelable cancelable,
      final Repository repo,
      final int scanRate,
      final ScanWriter writer) throws Exception
  {
    final HealthCheckProcessor rhcProcessor = rhcProcessorProvider.get();
    // This must come before the first processAsset call so the processor already holds the scan
    // rate and writer when assets arrive.
    rhcProcessor.beforeWalk(repo, scanRate, writer);

    final FluentAssets assets = repo.facet(ContentFacet.class).assets();
    // A null continuation token requests the first page, and LIMIT sets the page size.
    Continuation<FluentAsset> page = assets.browse(LIMIT, null);
    // The loop stops at the first empty page. A repository with no assets never enters the loop
    // and goes straight to the final check and afterWalk.
    while (!page.isEmpty()) {
      for (FluentAsset fluentAsset : page) {
        // Checking before every asset, rather than once per page, lets cancellation take effect in
        // the middle of a page.
        checkContinuation(cancelable, repo);
        rhcProcessor.processAsset(repo, fluentAsset);
      }
      log.trace("page of assets contained {} results", page.size());
      // Each following page is requested with the token taken from the page just processed.
      page = assets.browse(LIMIT, page.nextContinuationToken());
    }
    // This extra check still runs for an empty repository, where the per-asset check never
    // happens.
    checkContinuation(cancelable, repo);

    rhcProcessor.afterWalk(repo);
  }
}
