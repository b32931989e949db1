/*
 * Immutable JSON payload returned by the recovery mode UI GET endpoint.
 */
package com.telralix.nexus.recovery.rest;

import java.util.List;

import org.sonatype.nexus.scheduling.api.TaskXO;

public record RecoveryModeXO(
    boolean enabled,
    boolean unexecutedPlans,
    List<String> blockedTaskNames,
    List<TaskXO> reconcileTasks) {}
