package com.telralix.nexus.reconcile.datastore;

import com.telralix.nexus.reconcile.PlanState;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.scheduling.TaskConfiguration;

/**
 * Persistence for reconcile plans, their detail records and their lifecycle states.
 */
public interface ReconcilePlanStore
{
  int create(String repositoryName, String blobStoreName, TaskConfiguration taskConfiguration, PlanState planState,
             OffsetDateTime date);

  /**
   * Pages through a plan's detail records; a null token starts from the first page.
   */
  Continuation<ReconcilePlanData> browse(int planId, @Nullable String continuationToken);

  boolean removePlan(Integer planId);

  ReconcilePlanData getHighestPriorityPlan(Set<Integer> reconcilePlanTask);

  void updateState(int id, PlanState entry);

  void resetReconcilePlansWithDetailsToPlannedState(Set<Integer> integers);

  void updateByState(PlanState planned, PlanState planning);

  void deleteAllNotExecuted();

  void createPlans(List<ReconcilePlanData> plans);

  void markPlanExecuted(int planId);

  void markPlanStarted(int planId);

  void cleanUpOlderThen(Integer retention);

  /**
   * The window is whatever Duration is passed, whatever the parameter name says.
   */
  boolean hasReconcilePlansCreatedWithin(Duration sevenDays);

  Optional<ReconcilePlanData> read(Integer id);

  List<ReconcilePlanData> getPlansToExecute();
}
