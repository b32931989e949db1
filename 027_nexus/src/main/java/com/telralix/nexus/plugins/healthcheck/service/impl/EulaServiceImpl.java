/*
 * Records acceptance of the end user license agreement as a boolean in the Java Preferences node
 * for the EulaService package, so it outlives the running process. Accepting stores true and
 * clearing removes the key, and both flush at once. Reading syncs first and treats a missing key,
 * or a store failure, as not accepted.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.plugins.healthcheck.service.EulaService;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.sonatype.goodies.common.ComponentSupport;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Checks if the end user license agreement has already been accepted (and as such whether analysis can proceed).
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class EulaServiceImpl
    extends ComponentSupport
    implements EulaService
{
  private static final String EULA_ACCEPTED_KEY = "eulaAccepted";

  public void acceptEula() {
    try {
      Preferences preferences = getPreferences();
      preferences.putBoolean(EULA_ACCEPTED_KEY, true);
      // Flush writes the change to the backing store now; if it fails, the error is only logged
      // and the value may exist only in memory.
      preferences.flush();
    }
    catch (BackingStoreException e) {
      log.warn("Could not flush EULA preferences", e);
    }
  }

  public void clearEula() {
    try {
      Preferences preferences = getPreferences();
      preferences.remove(EULA_ACCEPTED_KEY);
      preferences.flush();
    }
    catch (BackingStoreException e) {
      log.warn("Could not flush EULA preferences", e);
    }
  }

  public boolean isEulaAccepted() {
    try {
      Preferences preferences = getPreferences();
      // must sync down from the KV store
      Preferences.userRoot().sync();
      // The package node is synced after the root so that both hold the latest stored values
      // before the read.
      preferences.sync();
      return preferences.getBoolean(EULA_ACCEPTED_KEY, false);
    }
    catch (BackingStoreException e) {
      log.warn("Could not sync EULA preferences", e);
      // A backing store failure is reported as not accepted rather than thrown.
      return false;
    }
  }

  private static Preferences getPreferences() {
    return Preferences.userNodeForPackage(EulaService.class);
  }
}
