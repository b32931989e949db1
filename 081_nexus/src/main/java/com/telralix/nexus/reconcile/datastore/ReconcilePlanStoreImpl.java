/*
 * Stores reconcile plans and their detail rows through the one DAO that ConfigStoreSupport
 * provides, mostly one DAO call per method. Plans move through PLANNED, EXECUTE, STARTED, EXECUTED
 * and FAILED, and details carry a state of their own. Each removal deletes the affected plans'
 * details before the plans, so no detail is left pointing at a missing plan.
 * getHighestPriorityPlan and getPlansToExecute pick work, markPlanStarted and markPlanExecuted
 * record progress, and cleanUpOlderThen and deleteAllNotExecuted prune. browse pages by plan id,
 * with the last id as the continuation token.
 */
package com.telralix.nexus.reconcile.datastore;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.reconcile.PlanState;

import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.common.time.UTC;
import org.sonatype.nexus.datastore.ConfigStoreSupport;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.telralix.nexus.reconcile.PlanState.EXECUTE;
import static com.telralix.nexus.reconcile.PlanState.EXECUTED;
import static com.telralix.nexus.reconcile.PlanState.FAILED;
import static com.telralix.nexus.reconcile.PlanState.PLANNED;
import static com.telralix.nexus.reconcile.PlanState.STARTED;

/**
 * {@link ReconcilePlanStore} on the data store; also holds the plans' detail records.
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
public class ReconcilePlanStoreImpl
    extends ConfigStoreSupport<ReconcilePlanDAO>
    implements ReconcilePlanStore
{
  @Autowired
  public ReconcilePlanStoreImpl(final DataSessionSupplier sessionSupplier) {
    super(sessionSupplier);
  }

  @Override
  public int create(
      final String repositoryName,
      final String blobStoreName,
      final TaskConfiguration taskConfiguration,
      final PlanState planState,
      final OffsetDateTime date)
  {
    ReconcilePlanData plan = new ReconcilePlanData();
    plan.setRepository(repositoryName);
    plan.setBlobStore(blobStoreName);
    plan.setConfiguration(taskConfiguration.asMap());
    plan.setState(planState);
    plan.setCreated(date);
    dao().create(plan);
    // Relies on dao().create having filled in the plan's id.
    return plan.id();
  }

  /**
   * Pages through the plans, the given number at a time.
   */
  @Override
  public Continuation<ReconcilePlanData> browse(final int limit, @Nullable final String continuationToken) {
    // The token is the last plan id of the previous page, parsed back to an Integer. A token that
    // is not a number makes Integer.valueOf throw NumberFormatException.
    List<ReconcilePlanData> plans =
        dao().browse(limit, continuationToken == null ? null : Integer.valueOf(continuationToken));
    // A page shorter than limit ends paging with a null token. A full page yields its last id:
    // limit 10 with 10 plans ending at id 42 gives "42". When the plan count is an exact multiple
    // of limit, the last call returns an empty page.
    return new Page(plans, plans.size() < limit ? null : String.valueOf(plans.get(plans.size() - 1).id()));
  }

  @Override
  public boolean removePlan(final Integer planId) {
    // Details go first. The result tells only whether a plan row was deleted.
    dao().deleteDetailsOfPlan(planId);
    return dao().delete(planId) > 0;
  }

  /**
   * Of the plans ready to run (restricted to the given ids and then also the planned ones, when ids are given), the
   * ones marked for execution or started first, oldest first.
   */
  @Override
  @Nullable
  public ReconcilePlanData getHighestPriorityPlan(final Set<Integer> planIds) {
    // With no ids, only EXECUTE and STARTED plans qualify. With ids, PLANNED ones qualify too, and
    // the ids are passed on as a restriction. The DAO is asked for at most one row, and null comes
    // back when none matches.
    Set<PlanState> states = planIds.isEmpty() ? EnumSet.of(EXECUTE, STARTED) : EnumSet.of(EXECUTE, STARTED, PLANNED);
    return dao().browseInStates(states, planIds, 1).stream().findFirst().orElse(null);
  }

  @Override
  public void updateState(final int id, final PlanState state) {
    dao().updateState(id, state);
  }

  /**
   * The plans go back to planned, and their failed details with them.
   */
  @Override
  public void resetReconcilePlansWithDetailsToPlannedState(final Set<Integer> planIds) {
    // An empty set changes nothing.
    if (planIds.isEmpty()) {
      return;
    }
    dao().resetPlans(planIds, PLANNED);
    // Only FAILED details move to PLANNED; details in any other state keep it. Each plan costs one
    // DAO call.
    planIds.forEach(planId -> dao().updateDetailsOfPlan(planId, FAILED, PLANNED));
  }

  /**
   * Plans in the second state are put in the first.
   */
  @Override
  public void updateByState(final PlanState state, final PlanState fromState) {
    dao().updateByState(state, fromState);
  }

  @Override
  public void deleteAllNotExecuted() {
    // Removes the details of every plan not in EXECUTED, then those plans. Only executed plans and
    // their details remain.
    dao().deleteDetailsOfPlansNotInState(EXECUTED);
    dao().deletePlansNotInState(EXECUTED);
  }

  @Override
  public void createPlans(final List<ReconcilePlanData> plans) {
    // Inserts the plans one DAO call at a time.
    plans.forEach(dao()::create);
  }

  @Override
  public void markPlanExecuted(final int planId) {
    dao().updateState(planId, EXECUTED);
  }

  @Override
  public void markPlanStarted(final int planId) {
    // Passes the current UTC time for the DAO to record as the start.
    dao().markStarted(planId, UTC.now());
  }

  /**
   * Removes the plans created more than the given number of days ago.
   */
  @Override
  public void cleanUpOlderThen(final Integer retention) {
    // The cutoff is now minus the retention in days. With 30, plans created before this same
    // instant 30 days ago go. A null retention fails when it is unboxed.
    OffsetDateTime date = UTC.now().minusDays(retention);
    dao().deleteDetailsOfPlansCreatedBefore(date);
    dao().deletePlansCreatedBefore(date);
  }

  @Override
  public boolean hasReconcilePlansCreatedWithin(final Duration duration) {
    // True when at least one plan was created after now minus duration.
    return dao().countCreatedSince(UTC.now().minus(duration)) > 0;
  }

  @Override
  public Optional<ReconcilePlanData> read(final Integer id) {
    return Optional.ofNullable(dao().read(id));
  }

  @Override
  public List<ReconcilePlanData> getPlansToExecute() {
    // Every EXECUTE plan, with no id filter; Integer.MAX_VALUE stands for no practical limit.
    return dao().browseInStates(EnumSet.of(EXECUTE), Set.of(), Integer.MAX_VALUE);
  }

  public void createDetails(final List<ReconcilePlanDetailsData> details) {
    details.forEach(dao()::createDetails);
  }

  public List<ReconcilePlanDetailsData> browseDetails(final int planId, final PlanState state, final int limit) {
    return dao().browseDetails(planId, state, limit);
  }

  public int countDetails(final int planId, final PlanState state) {
    return dao().countDetails(planId, state);
  }

  public void updateDetailState(final int detailsId, final PlanState state) {
    dao().updateDetailState(detailsId, state);
  }

  /**
   * fromState may be null; it goes to the DAO as is.
   */
  public void updateDetailsOfPlan(final int planId, @Nullable final PlanState fromState, final PlanState state) {
    dao().updateDetailsOfPlan(planId, fromState, state);
  }

  /**
   * A Continuation that is just the page's plans as a list, plus the token for the next page.
   */
  private static class Page
      extends ArrayList<ReconcilePlanData>
      implements Continuation<ReconcilePlanData>
  {
    private final String nextToken;

    Page(final List<ReconcilePlanData> plans, @Nullable final String nextToken) {
      super(plans);
      this.nextToken = nextToken;
    }

    @Override
    public String nextContinuationToken() {
      return nextToken;
    }
  }
}
