package com.telralix.nexus.procurement;

import com.google.common.base.Preconditions;
import com.telralix.nexus.procurement.persist.ProcurementConfiguration;
import com.telralix.nexus.procurement.persist.model.CProcuredRepository;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.configuration.application.NexusConfiguration;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.maven.MavenProxyRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.storage.remote.RemoteRepositoryStorage;
import org.sonatype.nexus.proxy.walker.DefaultWalkerContext;
import org.sonatype.nexus.proxy.walker.Walker;
import org.sonatype.nexus.scheduling.AbstractNexusTask;

/**
 * Turns a repository into a procured proxy. It first records approvals for everything already
 * stored, then repoints the repository at the pipe remote storage. Call setRepository and the
 * target setters before running, because getMessage and doRun use them.
 */
@Named("ProcurementWalkerTask")
public class ProcurementWalkerTask
    extends AbstractNexusTask<Object>
{
  public static final String PROCUREMENT_SCAN_ACTION =
      "Creating Default Procurement Rules";

  private final ProcurementConfiguration procurementConfiguration;

  private final NexusConfiguration nexusConfiguration;

  private final RemoteRepositoryStorage pipeRemoteStorage;

  private final Walker walker;

  private Repository repository;

  private String targetClass;

  private String targetId;

  @Inject
  public ProcurementWalkerTask(final ProcurementConfiguration procurementConfiguration,
                               final NexusConfiguration nexusConfiguration,
                               @Named("PipeRemoteRepositoryStorage") final RemoteRepositoryStorage pipeRemoteStorage,
                               final Walker walker)
  {
    this.procurementConfiguration = Preconditions.checkNotNull(procurementConfiguration);
    this.nexusConfiguration = Preconditions.checkNotNull(nexusConfiguration);
    this.pipeRemoteStorage = Preconditions.checkNotNull(pipeRemoteStorage);
    this.walker = Preconditions.checkNotNull(walker);
  }

  public void setRepository(final Repository repository) {
    this.repository = repository;
  }

  public void setTargetClass(final String targetClass) {
    this.targetClass = targetClass;
  }

  public void setTargetId(final String targetId) {
    this.targetId = targetId;
  }

  @Override
  public boolean isExposed() {
    return false;
  }

  @Override
  protected String getAction() {
    return PROCUREMENT_SCAN_ACTION;
  }

  @Override
  protected String getMessage() {
    return new StringBuilder("Scanning and creating 'allow' resolutions for locally found artifacts on repository '")
        .append(repository.getName()).append("' (ID='").append(repository.getId()).append("').").toString();
  }

  @Override
  protected Object doRun()
      throws Exception
  {
    // create the walker processor
    final ProcurementWalkerProcessor pcw = new ProcurementWalkerProcessor(procurementConfiguration, repository);

    // prepare the walker to walk on the whole repository path
    final ResourceStoreRequest req = new ResourceStoreRequest("/", true, false);

    // create walker context
    final DefaultWalkerContext ctx = new DefaultWalkerContext(repository, req);

    // add the procurement walker processor to the context
    ctx.getProcessors().add(pcw);

    // Reconfiguration runs in finally, so the repository is converted even if the walk fails. In
    // that case it keeps only the rules collected so far, and the walk's exception still
    // propagates afterwards.
    try {
      // walk the repository to create resolutions
      walker.walk(ctx);
    }
    finally {
      // sanity stuff: disable this repository while it is reconfigured
      repository.setExposed(false);

      // persist changed exposed state
      nexusConfiguration.saveConfiguration();

      // by force as remote storage of given type
      final MavenProxyRepository wannaBeProxy = (MavenProxyRepository) repository;

      // pipe the requests of this repository to the pipe remote storage
      wannaBeProxy.setRemoteStorage(pipeRemoteStorage);

      // make it to point to "class:id"
      wannaBeProxy.setRemoteUrl(new StringBuilder(String.valueOf(targetClass)).append(":").append(targetId).toString());

      // this is mostly decoration
      wannaBeProxy.setUserManaged(false);

      // The proxy housekeeping features are switched off for the piped repository.
      wannaBeProxy.setNotFoundCacheActive(false);

      wannaBeProxy.setItemAgingActive(false);

      wannaBeProxy.setDownloadRemoteIndexes(false);

      wannaBeProxy.setAutoBlockActive(false);

      wannaBeProxy.setFileTypeValidation(false);

      // create a persistent procured repository setup matching this
      final CProcuredRepository procuredRepo = new CProcuredRepository();

      // The persisted setup links this repository to its target. The collected rules become its
      // initial approvals.
      procuredRepo.setRepositoryId(repository.getId());

      procuredRepo.setTargetClassId(targetClass);

      procuredRepo.setTargetId(targetId);

      procuredRepo.getProcuredArtifacts().addAll(pcw.getCollectedRules());

      procurementConfiguration.createProcuredRepository(procuredRepo);

      // expose this repository as it is ready for use
      repository.setExposed(true);

      // persist changed exposed state
      nexusConfiguration.saveConfiguration();

    }

    // The result carries no information beyond success; failures surface as exceptions.
    return Boolean.TRUE;
  }
}
