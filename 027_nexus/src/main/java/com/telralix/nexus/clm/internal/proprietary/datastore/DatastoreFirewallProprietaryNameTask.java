/*
 * Pages through every component of one repository, gathers names or namespaces not yet sent in
 * this run, and sends them to IQ in batches through the repository's REST client. execute drives
 * the paging and calls maybeSubmit after each component; maybeSubmit calls submit once the pending
 * count reaches batchSize, and submit builds the DTO, sends it and empties both pending sets. A
 * failed send only sets a flag, so the scan finishes and execute throws at the end.
 */
package com.telralix.nexus.clm.internal.proprietary.datastore;

import com.telralix.clm.dto.model.component.ProprietaryComponentNames;
import com.telralix.insight.rm.rest.RestClient;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.internal.RestClientProvider;
import com.telralix.nexus.clm.internal.proprietary.FirewallProprietaryNameTask;
import com.telralix.nexus.clm.internal.proprietary.FirewallProprietaryNameTaskHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.logging.task.ProgressLogIntervalHelper;
import org.sonatype.nexus.logging.task.TaskLogging;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.RepositoryTaskSupport;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.logging.task.TaskLogType.TASK_LOG_ONLY;
import static org.sonatype.nexus.scheduling.CancelableHelper.checkCancellation;

/**
 * Searches the repository for components and sends their names or namespaces to IQ Server as proprietary.
 * For named formats only the component names are submitted, because the namespace and name are commonly
 * conflated.
 */
@Component
@TaskLogging(TASK_LOG_ONLY)
@Scope("prototype")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class DatastoreFirewallProprietaryNameTask
    extends RepositoryTaskSupport
    implements FirewallProprietaryNameTask
{
  /**
   * Serves two roles: the pending-count threshold for flushing to IQ, and the page size for every
   * browse page after the first.
   */
  private final int batchSize;

  /**
   * Used only for the first browse page, which has no continuation token.
   */
  private final int browseBatchSize;

  private final RestClientProvider restClientProvider;

  /**
   * Set by submit on an IOException and never reset, so any failed batch makes execute throw once
   * the scan is done.
   */
  private boolean failed = false;

  @Autowired
  public DatastoreFirewallProprietaryNameTask(
      final RestClientProvider restClientProvider,
      @Value("${nexus.firewall.name.batch:100}") int batchSize,
      @Value("${nexus.firewall.name.browseBatchSize:1000}") int browseBatchSize)
  {
    this.restClientProvider = checkNotNull(restClientProvider);
    this.batchSize = batchSize;
    this.browseBatchSize = browseBatchSize;
  }

  @Override
  protected boolean appliesTo(final Repository repository) {
    // False for raw, gitlfs and docker formats, and for any repository that is not hosted or lacks
    // a true "proprietaryComponents" attribute.
    return FirewallProprietaryNameTaskHelper.taskAppliesToRepository(repository);
  }

  @Override
  public String getMessage() {
    return "Synchronize proprietary component names with IQ";
  }

  @Override
  protected void execute(final Repository repository) {
    // Re-checks applicability so that calling execute on a repository that does not qualify does
    // nothing.
    if (!appliesTo(repository)) {
      log.debug("Skipping repository {}", repository.getName());
      return;
    }

    log.info("Starting repository {}", repository.getName());

    // These record every value already queued in this run and are never cleared, while names and
    // namespaces below are emptied by each submit, so a value goes to IQ at most once per run.
    final Set<String> submittedNames = new TreeSet<>();
    final Set<String> submittedNamespaces = new TreeSet<>();

    RestClient.Repository client = restClientProvider.getRepositoryClient(repository.getName());

    Set<String> namespaces = new TreeSet<>();
    Set<String> names = new TreeSet<>();

    try (ProgressLogIntervalHelper progressLogger = new ProgressLogIntervalHelper(log, 60)) {
      // Total used only in the progress message.
      long componentCount = repository.facet(ContentFacet.class).components().count();
      long i = 0;

      Continuation<FluentComponent> components =
          repository.facet(ContentFacet.class).components().browseWithAssets(browseBatchSize, null);
      // An empty page means the browse has reached the end of the repository.
      while (!components.isEmpty()) {
        for (org.sonatype.nexus.repository.content.Component component : components) {
          checkCancellation();
          // False for apt, conda, r, conan, pypi and rubygems, or when the namespace is null; then
          // the component name is sent instead.
          boolean useGroupOrNamespace = FirewallProprietaryNameTaskHelper
              .shouldUseGroupOrNamespace(repository.getFormat().getValue(), component.namespace());

          if (!useGroupOrNamespace) {
            if (!submittedNames.contains(component.name())) {
              names.add(component.name());
              submittedNames.add(component.name());
            }
          }
          else {
            // only npm scopes are prefixed with @
            String namespace = ("npm".equals(repository.getFormat().getValue()) && !component.namespace().isEmpty()) ? "@" + component.namespace() : component.namespace();

            // For npm, namespace "acme" becomes "@acme". A non-empty namespace that was already
            // queued adds nothing; an empty one falls to the name branch.
            if (!namespace.isEmpty() && !submittedNamespaces.contains(namespace)) {
              submittedNamespaces.add(namespace);
              namespaces.add(namespace);
            }
            // components without a namespace are submitted by name
            else if (namespace.isEmpty()) {
              // Empty names are never sent.
              if (!component.name().isEmpty() && !submittedNames.contains(component.name())) {
                names.add(component.name());
                submittedNames.add(component.name());
              }
            }
          }
          progressLogger.info("Processed {} of {} components", ++i, componentCount);

          // Checked after each component, so a batch holds exactly batchSize entries when it is
          // flushed.
          maybeSubmit(client, repository, namespaces, names);
        }
        // Later pages use batchSize, not browseBatchSize.
        components = repository.facet(ContentFacet.class).components()
            .browseWithAssets(batchSize, components.nextContinuationToken());
      }
    }
    // Sends whatever is left below the threshold after the last page.
    submit(client, repository, namespaces, names);

    // Makes the task run end as failed even though every page was processed.
    if (failed) {
      throw new RuntimeException("Marking as failed due to an earlier error.");
    }
  }

  /**
   * Given the size of uniques seen, flush to IQ when the number of names has reached the batch size provided
   */
  private void maybeSubmit(
      RestClient.Repository client,
      Repository repository,
      Collection<String> namespaces,
      Collection<String> names)
  {
    // With batchSize 100, 60 namespaces plus 40 names gives 100, so the batch is sent; 99 waits
    // for the next component.
    if (namespaces.size() + names.size() < batchSize) {
      return;
    }

    submit(client, repository, namespaces, names);
  }

  /**
   * Submit namespaces and names of proprietary components
   *
   * @param client     the IQ Server client
   * @param repository the repository this information comes from
   * @param namespaces namespaces to send
   * @param names      component names to send
   */
  private void submit(
      RestClient.Repository client,
      Repository repository,
      Collection<String> namespaces,
      Collection<String> names)
  {
    if (names.isEmpty() && namespaces.isEmpty()) {
      return;
    }

    log.info("Submitting progress to IQ");

    try {
      ProprietaryComponentNames dto = new ProprietaryComponentNames(repository.getFormat().getValue());
      dto.addNames(names);
      dto.addNamespaces(namespaces);

      log.debug("Submitting proprietary component names: ({})", dto);

      client.addProprietaryComponentNames(dto);
    }
    catch (IOException e) {
      // The exception is not rethrown, so the scan continues with later batches.
      failed = true;
      log.error("Failed to submit entries", e);
    }

    // Cleared even after a failed send; those values are already in the submitted sets, so they
    // are not queued again in this run.
    namespaces.clear();
    names.clear();
  }
}
