/*
 * One step of state synchronization: consume applies a repository's state, returns whether it
 * reports a change, and may throw; the caller logs the exception and continues.
 */
package com.telralix.nexus.clm.firewall.onboarding.synchronization;

import com.telralix.clm.dto.model.repository.RepositoryDTO;

@FunctionalInterface
public interface FirewallOnboardingStateSynchronizationProcedure
{
  boolean consume(RepositoryDTO repositoryDTO) throws Exception;
}
