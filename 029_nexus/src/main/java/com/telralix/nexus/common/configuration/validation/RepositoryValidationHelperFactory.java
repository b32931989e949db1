package com.telralix.nexus.common.configuration.validation;

import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.cleanup.storage.CleanupPolicyStorage;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.routing.RoutingRuleStore;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Factory for creating RepositoryValidationHelper instances.
 * 
 * Spring creates this factory as a singleton component, and it creates new
 * RepositoryValidationHelper instances on demand.
 */
@Component
@Scope("singleton")
public class RepositoryValidationHelperFactory {

  /**
   * Held only so that each helper it creates gets the same shared services.
   */
  private final BlobStoreManager blobStoreManager;
  private final CleanupPolicyStorage cleanupPolicyStorage;
  private final RoutingRuleStore routingRuleStore;
  private final RepositoryManager repositoryManager;

  @Autowired
  public RepositoryValidationHelperFactory(
      final BlobStoreManager blobStoreManager,
      final CleanupPolicyStorage cleanupPolicyStorage,
      final RoutingRuleStore routingRuleStore,
      final RepositoryManager repositoryManager) {
    this.blobStoreManager = blobStoreManager;
    this.cleanupPolicyStorage = cleanupPolicyStorage;
    this.routingRuleStore = routingRuleStore;
    this.repositoryManager = repositoryManager;
  }

  /**
   * Creates a new RepositoryValidationHelper instance.
   * 
   * @return a new helper instance with all dependencies injected
   */
  public RepositoryValidationHelper create() {
    // Every call returns a new helper. Helpers keep no per-validation state, because the error
    // list is local to each validateDependencies call.
    return new RepositoryValidationHelper(
        blobStoreManager,
        cleanupPolicyStorage,
        routingRuleStore,
        repositoryManager);
  }
}
