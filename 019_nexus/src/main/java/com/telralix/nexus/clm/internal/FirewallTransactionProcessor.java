/*
 * Carries out a FirewallTransaction for one repository by dispatching on its type. Depending on
 * the type, it makes a remote client call, sends an evaluation, updates unquarantined components,
 * or looks up the repository and posts an event. processTransaction wraps the dispatch so that the
 * repository's entry in IQErrorManager is cleared after a success and given the exception after a
 * failure, which is then rethrown. The repository and the remote client are looked up by id on
 * each call.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.IllegalOperationException;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.eventbus.EventBus;

@Named
@Singleton
public class FirewallTransactionProcessor extends ComponentSupport {
  private final RestClientProvider restClientProvider;
  private final EvaluationSender evaluationSender;
  private final UnquarantinedComponentsUpdater unquarantinedComponentsUpdater;
  private final RepositoryRegistry repositoryRegistry;
  private final EventBus eventBus;
  private final IQErrorManager iqErrorManager;

  @Inject
  public FirewallTransactionProcessor(final RestClientProvider restClientProvider,
                                      final EvaluationSender evaluationSender,
                                      final UnquarantinedComponentsUpdater unquarantinedComponentsUpdater,
                                      final RepositoryRegistry repositoryRegistry,
                                      final EventBus eventBus,
                                      final IQErrorManager iqErrorManager)
  {
    this.restClientProvider = Preconditions.checkNotNull(restClientProvider);
    this.evaluationSender = Preconditions.checkNotNull(evaluationSender);
    this.unquarantinedComponentsUpdater = Preconditions.checkNotNull(unquarantinedComponentsUpdater);
    this.repositoryRegistry = Preconditions.checkNotNull(repositoryRegistry);
    this.eventBus = Preconditions.checkNotNull(eventBus);
    this.iqErrorManager = Preconditions.checkNotNull(iqErrorManager);
  }

  public void processTransaction(final String repositoryId, final FirewallTransaction transaction)
      throws IOException, NoSuchRepositoryException, IllegalOperationException
  {
    // The error state is reset only after the whole dispatch returns without throwing.
    try {
      processTransactionWithoutErrorHandler(repositoryId, transaction);
      iqErrorManager.reset(repositoryId);
    }
    catch (Exception e) // NOSONAR
    {
      iqErrorManager.addErrorMessage(repositoryId, e);
      throw e;
    }
  }

  private void processTransactionWithoutErrorHandler(final String repositoryId, final FirewallTransaction transaction)
      throws IOException, NoSuchRepositoryException, IllegalOperationException
  {

    log.debug("Processing transaction {} for repository {}", transaction, repositoryId);
    FirewallTransactionType firewallTransactionType = transaction.getType();
    // A null type throws NullPointerException at the switch, and processTransaction records it
    // like any other failure.
    switch (firewallTransactionType) {
      case REMOVE_COMPONENT:
        removeComponent(repositoryId, transaction.getPath());
        break;
      case EVALUATE_COMPONENT:
        evaluateComponent(repositoryId, transaction.getPath());
        break;
      case ENABLE_QUARANTINE:
        enableQuarantine(repositoryId);
        break;
      case DISABLE_QUARANTINE:
        disableQuarantine(repositoryId);
        break;
      case UPDATE_UNQUARANTINED_COMPONENTS:
        updateUnquarantinedComponents(repositoryId);
        break;
      case ENABLE_REPOSITORY:
        enableRepository(repositoryId);
        break;
      case DISABLE_REPOSITORY:
        disableRepository(repositoryId);
        break;
      // Reached only by enum constants that have no case above.
      default:
        throw new IllegalArgumentException("Invalid transaction type " + firewallTransactionType);
    }
  }

  private void removeComponent(final String repositoryId, final String path) throws IOException {
    restClientProvider.getRepositoryClient(repositoryId).removeComponent(path);
  }

  private void evaluateComponent(final String repositoryId, final String path) throws IOException,
      NoSuchRepositoryException, IllegalOperationException
  {
    // An unknown repository id throws NoSuchRepositoryException here, and it is recorded as an
    // error, unlike the retrieval failures below.
    Repository repository = repositoryRegistry.getRepository(repositoryId);

    StorageItem item;
    try {
      ResourceStoreRequest storeRequest = new ResourceStoreRequest(path, true, false);
      item = repository.retrieveItem(true, storeRequest);
    }
    catch (IOException | ItemNotFoundException e) {
      log.error("Could not retrieve component {}:{} for evaluation", repositoryId, path, e);
      return;
    }

    // "new_component" becomes the cause on the single-item request list.
    evaluationSender.sendEvaluationRequest(item, repository, "new_component");
  }

  private void enableQuarantine(final String repositoryId) throws IOException {
    restClientProvider.getRepositoryClient(repositoryId).setQuarantine(true);
  }

  private void disableQuarantine(final String repositoryId) throws IOException {
    restClientProvider.getRepositoryClient(repositoryId).setQuarantine(false);
  }

  private void updateUnquarantinedComponents(final String repositoryId) throws IOException,
      NoSuchRepositoryException, IllegalOperationException
  {
    unquarantinedComponentsUpdater.requestAndUpdateUnquarantinedComponents(repositoryRegistry.getRepository(
        repositoryId));
  }

  private void enableRepository(final String repositoryId) throws IOException, NoSuchRepositoryException {
    // The lookup comes first, so an unknown id fails before anything is enabled remotely; the
    // event is posted only after setEnabled returns.
    Repository repository = repositoryRegistry.getRepository(repositoryId);
    restClientProvider.getRepositoryClient(repositoryId).setEnabled(true);
    eventBus.post(new RepositoryFirewallActivationEvent(repository));
  }

  /**
   * Unlike enableRepository, this does no registry lookup and posts no event.
   */
  private void disableRepository(final String repositoryId) throws IOException {
    restClientProvider.getRepositoryClient(repositoryId).setEnabled(false);
  }
}
