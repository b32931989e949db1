package com.telralix.nexus.migration.firewall;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.migration.FirewallMigrationHelper.State;
import com.telralix.nexus.clm.migration.datastore.DatastoreFirewallMigrationHelper;
import com.telralix.nexus.migration.firewall.FirewallCloneRequest.Status;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.joda.time.DateTime;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The migration's access to firewall (policy server audit) migration.
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
@Singleton
public class FirewallMigrationFacade
    extends ComponentSupport
{
  private static final int RETRY_SECONDS = 60;

  private final DatastoreFirewallMigrationHelper firewallMigrationHelper;

  private final RepositoryManager repositoryManager;

  @Inject
  public FirewallMigrationFacade(final DatastoreFirewallMigrationHelper firewallMigrationHelper,
                                 final RepositoryManager repositoryManager)
  {
    this.firewallMigrationHelper = checkNotNull(firewallMigrationHelper);
    this.repositoryManager = checkNotNull(repositoryManager);
  }

  /**
   * Checks that the policy server of the migrated configuration answers.
   */
  public void verifyConnection() throws IOException {
    firewallMigrationHelper.verifyConnection();
  }

  public boolean isAuditEnabled(final Repository repository) {
    return firewallMigrationHelper.isAuditEnabled(repository);
  }

  /**
   * Turns the firewall capability of a migrated repository on when the repository was audited on the old server.
   */
  public void maybeActivateFirewallCapability(final Repository repository) {
    if (isAuditEnabled(repository)) {
      log.info("Activating firewall for repository {}", repository.getName());
      firewallMigrationHelper.activateFirewallCapability(repository);
    }
  }

  /**
   * Keeps the firewall attributes the older server had for a migrated repository, and adds its (disabled) audit
   * capability when it was audited there.
   */
  public void ingestRepositoryAttributes(final Repository repository, final Map<String, Object> attributes) {
    firewallMigrationHelper.recordRepositoryFirewallAttributes(repository, attributes);
    firewallMigrationHelper.createFirewallCapability(repository, attributes);
  }

  public void ingestAssetAttributes(final Repository repository, final Asset asset,
                                    final Map<String, Object> attributes)
  {
    firewallMigrationHelper.ingestAssetAttributes(repository, asset, attributes);
  }

  /**
   * A request to clone the violation history of each of the repositories that is audited.
   */
  public List<FirewallCloneRequest> prepareCloning(final List<String> repositoryNames) {
    return repositoryNames.stream()
        .map(repositoryManager::get)
        .filter(Objects::nonNull)
        .filter(this::isAuditEnabled)
        .map(FirewallCloneRequest::new)
        .toList();
  }

  /**
   * One pass over the requests: a pending or failed request (once its retry time has come) starts cloning, a
   * cloning one is asked for its state on IQ Server.
   */
  public List<FirewallCloneRequest> processCloning(final List<FirewallCloneRequest> requests) {
    for (FirewallCloneRequest request : requests) {
      if (request.getStatus() == Status.COMPLETED || request.getRetryAt().isAfterNow()) {
        request.unchanged();
        continue;
      }
      Repository repository = request.getRepository();
      boolean cloning = request.getStatus() == Status.CLONING || request.getStatus() == Status.IO_ERROR_POLLING;
      try {
        if (!cloning) {
          firewallMigrationHelper.cloneRepositoryHistory(repository);
          request.update(Status.CLONING, null, DateTime.now());
        }
        else {
          State state = firewallMigrationHelper.getRepositoryCloneState(repository);
          if (state == State.COMPLETED) {
            request.update(Status.COMPLETED, null, DateTime.now());
          }
          else if (state == State.FAILED) {
            request.update(Status.FAILED, null, DateTime.now().plusSeconds(RETRY_SECONDS));
          }
          else {
            request.update(Status.CLONING, null, DateTime.now());
          }
        }
      }
      catch (IOException e) {
        request.update(cloning ? Status.IO_ERROR_POLLING : Status.IO_ERROR_CLONING, e.getMessage(),
            DateTime.now().plusSeconds(RETRY_SECONDS));
      }
    }
    return requests;
  }
}
