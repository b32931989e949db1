package com.telralix.nexus.clm.internal.capability;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import javax.annotation.Priority;

import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Lifecycle component that waits for all asynchronous Firewall verifications
 * to complete when it is started.
 *
 * <p>This component runs during the CAPABILITIES lifecycle phase.
 *
 * <p>@ConditionalOnBean ensures this only loads in deployments where the
 * FirewallVerificationService is available.
 */
@Component
@ManagedLifecycle(phase = ManagedLifecycle.Phase.CAPABILITIES)
@Priority(Integer.MIN_VALUE)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@ConditionalOnBean(FirewallVerificationService.class)
public class FirewallVerificationBarrier extends StateGuardLifecycleSupport {

  private final FirewallVerificationService verificationService;

  @Autowired
  public FirewallVerificationBarrier(FirewallVerificationService verificationService) {
    // Loaded only when a FirewallVerificationService bean exists, so the service is never null
    // here.
    this.verificationService = checkNotNull(verificationService);
  }

  @Override
  protected void doStart() throws Exception {
    log.debug("FirewallVerificationBarrier started - waiting for pending verifications");
    // Blocks this start until every verifyAsync call made during capability activation has
    // finished.
    verificationService.waitForAllVerifications();
    log.debug("FirewallVerificationBarrier completed - all verifications finished");
  }

  /**
   * Stopping releases nothing because start holds no resources.
   */
  @Override
  protected void doStop() {
    // No-op, nothing to clean up
  }
}
