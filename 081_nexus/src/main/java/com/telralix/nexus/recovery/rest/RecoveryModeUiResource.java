/*
 * Serves a read-only JSON snapshot of recovery mode for the UI at an internal path. One GET
 * gathers four facts from separate sources: the on/off flag from RecoveryModeService, whether any
 * reconcile plan is still unexecuted from ReconcilePlanStore, the sorted names of task types that
 * recovery mode can cancel from TaskScheduler, and the existing blob store reconciliation tasks
 * from TasksApiResource. Nothing is cached, so every request queries all four again.
 */
package com.telralix.nexus.recovery.rest;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.reconcile.PlanState;
import com.telralix.nexus.reconcile.datastore.ReconcilePlanStore;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.entity.Continuations;
import org.sonatype.nexus.rest.Page;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.scheduling.CancelableByRecoveryMode;
import org.sonatype.nexus.scheduling.RecoveryModeService;
import org.sonatype.nexus.scheduling.TaskDescriptor;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.api.TaskXO;
import org.sonatype.nexus.scheduling.internal.resources.TasksApiResource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * {@link RecoveryModeService} {@link Resource}.
 */
@ConditionalOnEdition(pro = true, community = true)
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@Path(RecoveryModeUiResource.RESOURCE_URI)
@Component
public class RecoveryModeUiResource
    extends ComponentSupport
    implements Resource
{
  static final String RESOURCE_URI = "/internal/ui/recovery-mode";

  private final RecoveryModeService recoveryModeService;

  private final ReconcilePlanStore reconcilePlanStore;

  private final TasksApiResource taskApi;

  private final TaskScheduler taskScheduler;

  @Autowired
  public RecoveryModeUiResource(
      final RecoveryModeService recoveryModeService,
      final ReconcilePlanStore reconcilePlanStore,
      final TasksApiResource taskApi,
      final TaskScheduler taskScheduler)
  {
    this.recoveryModeService = checkNotNull(recoveryModeService);
    this.reconcilePlanStore = checkNotNull(reconcilePlanStore);
    this.taskApi = checkNotNull(taskApi);
    this.taskScheduler = checkNotNull(taskScheduler);
  }

  @GET
  @RequiresPermissions("nexus:*")
  public RecoveryModeXO read() {
    // Walks every page of stored plans and is true as soon as one plan has any state other than
    // EXECUTED, a null state included; an empty store gives false.
    boolean unexecutedPlans = Continuations.streamOf(reconcilePlanStore::browse)
        .anyMatch(plan -> PlanState.EXECUTED != plan.getState());

    return new RecoveryModeXO(
        recoveryModeService.isRecoveryMode(),
        unexecutedPlans,
        getBlockedTaskNames(),
        reconcileTasks());
  }

  // A task type counts as blocked when its descriptor's type is CancelableByRecoveryMode or a
  // subtype of it; the names are sorted so the UI gets a stable order, and toList returns an
  // unmodifiable list.
  private List<String> getBlockedTaskNames() {
    return taskScheduler.getTaskFactory()
        .getDescriptors()
        .stream()
        .filter(descriptor -> CancelableByRecoveryMode.class.isAssignableFrom(descriptor.getType()))
        .map(TaskDescriptor::getName)
        .sorted()
        .toList();
  }

  // Plan-reconciliation tasks come first, then plan-execution tasks, each taken from the items of
  // the page the tasks API returns for that type; null items are dropped.
  private List<TaskXO> reconcileTasks() {
    return Stream.of(
            taskApi.getTasks("blobstore.planReconciliation"),
            taskApi.getTasks("blobstore.executeReconciliationPlan"))
        .map(Page::getItems)
        .flatMap(Collection::stream)
        .filter(Objects::nonNull)
        .toList();
  }
}
