package com.telralix.nexus.reconcile.datastore;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import com.telralix.nexus.reconcile.PlanState;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.datastore.api.DataAccess;

/**
 * Reconcile plan and plan details {@link DataAccess}.
 */
public interface ReconcilePlanDAO
    extends DataAccess
{
  void create(ReconcilePlanData plan);

  List<ReconcilePlanData> browse(@Param("limit") int limit, @Param("afterId") @Nullable Integer afterId);

  @Nullable
  ReconcilePlanData read(@Param("id") int id);

  void deleteDetailsOfPlan(@Param("id") int id);

  int delete(@Param("id") int id);

  /**
   * Plans in one of the given states (restricted to the given ids when there are any), EXECUTE and STARTED before
   * PLANNED, oldest first; a plan whose details left are all being worked on is left out.
   */
  List<ReconcilePlanData> browseInStates(
      @Param("states") Collection<PlanState> states,
      @Param("ids") Collection<Integer> ids,
      @Param("limit") int limit);

  void updateState(@Param("id") int id, @Param("state") PlanState state);

  void markStarted(@Param("id") int id, @Param("started") OffsetDateTime started);

  void updateByState(@Param("state") PlanState state, @Param("fromState") PlanState fromState);

  void resetPlans(@Param("ids") Collection<Integer> ids, @Param("state") PlanState state);

  void deleteDetailsOfPlansNotInState(@Param("state") PlanState state);

  void deletePlansNotInState(@Param("state") PlanState state);

  void deleteDetailsOfPlansCreatedBefore(@Param("date") OffsetDateTime date);

  void deletePlansCreatedBefore(@Param("date") OffsetDateTime date);

  int countCreatedSince(@Param("date") OffsetDateTime date);

  void createDetails(ReconcilePlanDetailsData details);

  List<ReconcilePlanDetailsData> browseDetails(
      @Param("planId") int planId,
      @Param("state") PlanState state,
      @Param("limit") int limit);

  int countDetails(@Param("planId") int planId, @Param("state") PlanState state);

  void updateDetailState(@Param("id") int id, @Param("state") PlanState state);

  void updateDetailsOfPlan(
      @Param("planId") int planId,
      @Param("fromState") @Nullable PlanState fromState,
      @Param("state") PlanState state);
}
