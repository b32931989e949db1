/*
 * Adds the recovery-mode flag to the application state map that this contributor reports. The flag
 * is included only for subjects that are permitted any permission matching "nexus:*". Everyone
 * else gets an empty map, so the flag is not exposed at all rather than reported as false. The
 * value is read live from RecoveryModeService on each call, and its key matches the key-value
 * store key used by the service.
 */
package com.telralix.nexus.recovery;

import java.util.Map;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.rapture.StateContributor;
import org.sonatype.nexus.scheduling.RecoveryModeService;
import org.sonatype.nexus.security.SecurityHelper;
import org.sonatype.nexus.security.authz.WildcardPermission2;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

@Component
public class RecoveryModeStateContributor
    extends ComponentSupport
    implements StateContributor
{
  private final RecoveryModeService recoveryModeService;
  private final SecurityHelper securityHelper;

  @Autowired
  public RecoveryModeStateContributor(RecoveryModeService recoveryModeService, SecurityHelper securityHelper) {
    this.recoveryModeService = checkNotNull(recoveryModeService);
    this.securityHelper = checkNotNull(securityHelper);
  }

  @Override
  public Map<String, Object> getState() {
    if (!securityHelper.anyPermitted(new WildcardPermission2("nexus:*"))) {
      return Map.of();
    }

    // Map.of cannot hold null values, which is fine here because isRecoveryMode returns a
    // primitive boolean that is boxed into the map.
    return Map.of("recovery.mode.enabled", recoveryModeService.isRecoveryMode());
  }
}
