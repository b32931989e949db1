/*
 * Runs a scheduled walk over one repository from its root and hands each visited item to the audit
 * walker processor. The walker context carries the audit timestamp parameter and an executor taken
 * from the provider for this run. After the walk, a completed run waits for the executor's
 * outstanding evaluations, clears the repository's stored audit timestamp and logs a throughput
 * figure. A stopped run cancels the evaluations instead. The target repository id comes from the
 * task parameter named by getRepositoryFieldId.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.base.Preconditions;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.DefaultWalkerContext;
import org.sonatype.nexus.proxy.walker.FixedRateWalkerThrottleController;
import org.sonatype.nexus.proxy.walker.Walker;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerThrottleController;
import org.sonatype.nexus.scheduling.AbstractNexusRepositoriesTask;
import org.sonatype.nexus.util.LinearNumberSequence;

/**
 * Task that walks a repository and evaluates all components.
 */
@Named(RepositoryAuditTask.TASK_TYPE)
public class RepositoryAuditTask
    extends AbstractNexusRepositoriesTask<Object>
{
  public static final String ACTION = "AUDITCOMPONENTS";

  public static final String TASK_TYPE = "RepositoryAuditTask";

  static final String REPO_ID_KEY = "repoId";

  public static final String AUDIT_TIMESTAMP_KEY = "auditTask.auditTimestamp";

  static final String EXECUTOR_KEY = "auditTask.executor";

  private final Walker walker;

  private final RepositoryAuditFileWalkerProcessor repositoryAuditFileWalkerProcessor;

  private final RepositoryAttributeStorage repositoryAttributeStorage;

  private final Provider<RepositoryAuditExecutor> executorProvider;

  @Inject
  public RepositoryAuditTask(final Walker walker,
                             final RepositoryAuditFileWalkerProcessor repositoryAuditFileWalkerProcessor,
                             final RepositoryAttributeStorage repositoryAttributeStorage,
                             final Provider<RepositoryAuditExecutor> executorProvider)
  {
    this.walker = walker;
    this.repositoryAuditFileWalkerProcessor = repositoryAuditFileWalkerProcessor;
    this.repositoryAttributeStorage = repositoryAttributeStorage;
    // Only the executor provider is null-checked here; doRun asks it for an executor at the start
    // of every run.
    this.executorProvider = Preconditions.checkNotNull(executorProvider);
  }

  @Override
  protected String getAction() {
    return ACTION;
  }

  @Override
  protected String getRepositoryFieldId() {
    return REPO_ID_KEY;
  }

  @Override
  protected String getMessage() {
    return "Auditing components in repository " + getRepositoryName();
  }

  @Override
  public Object doRun() throws Exception {
    String evalTimestamp = getParameter(AUDIT_TIMESTAMP_KEY);
    RepositoryAuditExecutor executor = executorProvider.get();
    // The walk starts at the repository root, and in this request API the true, false flags limit
    // it to local storage.
    ResourceStoreRequest request = new ResourceStoreRequest("/", true, false);

    FixedRateWalkerThrottleController controller = new FixedRateWalkerThrottleController(100,
        new LinearNumberSequence(0L, 1L, 1L, 0L));
    // The walker looks up this controller under the throttle key in the request context, which is
    // how the walk gets its fixed rate.
    request.getRequestContext().put(WalkerThrottleController.CONTEXT_KEY, controller);

    Repository repository = getRepositoryRegistry().getRepository(getRepositoryId());
    WalkerContext walkerContext = new DefaultWalkerContext(repository, request);
    // The processor reads the timestamp and executor back from the walker context under these two
    // keys, so they must be put there before walk is called.
    walkerContext.getContext().put(AUDIT_TIMESTAMP_KEY, evalTimestamp);
    walkerContext.getContext().put(EXECUTOR_KEY, executor);
    walkerContext.getProcessors().add(repositoryAuditFileWalkerProcessor);

    long start = System.currentTimeMillis();
    getLogger().debug("Audit started for repository {}", repository.getId());
    walker.walk(walkerContext);

    // The walk returns normally both when it finishes and when it is stopped, so the stopped flag
    // decides which branch runs.
    if (walkerContext.isStopped() == false) {
      executor.awaitCompletion();
      // The stored audit timestamp is cleared only after all evaluations are done; a cancelled run
      // leaves it in place.
      repositoryAttributeStorage.clearAuditTimestamp(getRepositoryId());

      long total = System.currentTimeMillis() - start;
      // For example, 300 components in 60000 ms gives 300 * 60000 / 60000 = 300 per minute.
      float avgPerMinute = (repositoryAuditFileWalkerProcessor.getComponentCount() * 60f * 1000) / total;

      getLogger().debug("Audit completed for repository {} after {} ms, {} components audited ({} per minute)",
          repository.getId(), total, repositoryAuditFileWalkerProcessor.getComponentCount(), avgPerMinute);
    }
    else {
      executor.cancelEvaluations();
      getLogger().debug("Audit cancelled for repository {} after {} ms",
          repository.getId(), System.currentTimeMillis() - start);
    }
    
    // The task produces no result; both branches return null.
    return null;
  }
}
