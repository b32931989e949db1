package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.plugins.healthcheck.service.NexusIDService;

import java.util.UUID;
import java.util.prefs.Preferences;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A service responsible for providing a unique ID for the Nexus instance they are installed in.
 *
 */
@Component
@Scope("prototype")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NexusIDServiceImpl
  implements NexusIDService
{

  /**
   * Every instance returns the same ID despite prototype scope, because the ID lives in
   * preferences, not in a field.
   */
  @Override
  public String getNexusID() {
    // keep a stable ID in the preferences store, generating one on first use
    Preferences prefs = Preferences.userNodeForPackage(NexusIDService.class);
    String nexusId = prefs.get("instanceId", null);
    if (nexusId == null) {
      // A random UUID with dashes removed, giving 32 hex characters.
      nexusId = UUID.randomUUID().toString().replace("-", "");
      prefs.put("instanceId", nexusId);
    }
    return nexusId;
  }
}
