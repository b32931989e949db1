package com.telralix.nexus.reconcile;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.reconcile.datastore.ReconcilePlanData;
import com.telralix.nexus.reconcile.datastore.ReconcilePlanDetailsData;
import com.telralix.nexus.reconcile.datastore.ReconcilePlanStoreImpl;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Keeps reconcile plans and their details through their life: planned, picked for execution, executed.
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
public class PlanManager
    extends ComponentSupport
{
  private final ReconcilePlanStoreImpl planStore;

  @Autowired
  public PlanManager(final ReconcilePlanStoreImpl planStore) {
    this.planStore = checkNotNull(planStore);
  }

  public ReconcilePlanData addPlan(final ReconcilePlanData plan) {
    planStore.createPlans(List.of(plan));
    return plan;
  }

  public int addPlan(
      final String repositoryName,
      final String blobStoreName,
      final TaskConfiguration configuration,
      final PlanState state,
      final OffsetDateTime created)
  {
    return planStore.create(repositoryName, blobStoreName, configuration, state, created);
  }

  public void addPlanDetails(final List<ReconcilePlanDetailsData> details) {
    planStore.createDetails(details);
  }

  /**
   * The next plan to run, or null when none is left.
   */
  @Nullable
  public synchronized ReconcilePlanData getPlanForExecution(final Set<Integer> planIds) {
    return planStore.getHighestPriorityPlan(planIds);
  }

  /**
   * Claims up to the limit of the plan's planned details (they are marked started), so the workers running plans
   * side by side never get the same detail.
   */
  public synchronized List<ReconcilePlanDetailsData> getPlanDetailsForExecution(final int planId, final int limit) {
    List<ReconcilePlanDetailsData> details = planStore.browseDetails(planId, PlanState.PLANNED, limit);
    details.forEach(detail -> planStore.updateDetailState(detail.getId(), PlanState.STARTED));
    return details;
  }

  public void markPlanStarted(final int planId) {
    planStore.markPlanStarted(planId);
  }

  /**
   * A plan is executed once none of its details waits or is being worked on; until then it stays to be picked again.
   */
  public synchronized void markPlanExecuted(final int planId) {
    if (planStore.countDetails(planId, PlanState.PLANNED) == 0
        && planStore.countDetails(planId, PlanState.STARTED) == 0) {
      planStore.markPlanExecuted(planId);
    }
  }

  public void markAllPlansAsCompleted(final int planId) {
    planStore.updateDetailsOfPlan(planId, null, PlanState.EXECUTED);
  }

  public void planDetailsCompleted(final ReconcilePlanDetailsData details) {
    planStore.updateDetailState(details.getId(), PlanState.EXECUTED);
  }

  public void planDetailsFailed(final ReconcilePlanDetailsData details) {
    planStore.updateDetailState(details.getId(), PlanState.FAILED);
  }

  public void cleanAllNotExecuted() {
    planStore.deleteAllNotExecuted();
  }

  public void resetReconcilePlansWithDetailsToPlannedState(final Set<Integer> planIds) {
    planStore.resetReconcilePlansWithDetailsToPlannedState(planIds);
  }
}
