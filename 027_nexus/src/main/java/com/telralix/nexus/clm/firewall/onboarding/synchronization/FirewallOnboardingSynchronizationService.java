/*
 * Lets the scheduled task check whether synchronization is active and start a run.
 */
package com.telralix.nexus.clm.firewall.onboarding.synchronization;

public interface FirewallOnboardingSynchronizationService
{
  boolean isActive();

  void doSynchronization();
}
