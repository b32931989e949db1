/*
 * Declares storage operations for reconcile plans, which are exchanged as ReconcilePlanData and
 * addressed by integer plan ids. The operations cover creation, paging, lookup, PlanState changes,
 * removal and clean-up by age.
 */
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

public interface ReconcilePlanStore
{
  /**
   * Takes the repository and blob store names, the task configuration, an initial PlanState and a
   * creation time, and returns an int.
   */
  int create(String repositoryName, String blobStoreName, TaskConfiguration taskConfiguration, PlanState planState,
             OffsetDateTime date);

  /**
   * Pages through the plans, the given number at a time; a null token starts from the first page.
   */
  Continuation<ReconcilePlanData> browse(int limit, @Nullable String continuationToken);

  boolean removePlan(Integer planId);

  ReconcilePlanData getHighestPriorityPlan(Set<Integer> planIds);

  void updateState(int id, PlanState state);

  void resetReconcilePlansWithDetailsToPlannedState(Set<Integer> planIds);

  /**
   * The target state comes first and the state to match comes second, so swapping the arguments
   * reverses the transition.
   */
  void updateByState(PlanState state, PlanState fromState);

  void deleteAllNotExecuted();

  void createPlans(List<ReconcilePlanData> plans);

  void markPlanExecuted(int planId);

  void markPlanStarted(int planId);

  void cleanUpOlderThen(Integer retention);

  /**
   * The window is whatever Duration is passed.
   */
  boolean hasReconcilePlansCreatedWithin(Duration duration);

  Optional<ReconcilePlanData> read(Integer id);

  List<ReconcilePlanData> getPlansToExecute();
}
