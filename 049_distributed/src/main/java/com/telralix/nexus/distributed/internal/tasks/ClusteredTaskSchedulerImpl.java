/*
 * Replaces TaskSchedulerImpl when the edition is pro or cloud and
 * nexus.datastore.clustered.enabled is "true", and @Primary with the highest order makes it the
 * bean chosen over the base scheduler. Construction passes everything except the result store to
 * the superclass. Its one override builds each task's external state from the shared
 * TaskResultStateStore, and uses the local TaskInfo when the store holds no entry for that task.
 */
package com.telralix.nexus.distributed.internal.tasks;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import javax.annotation.Priority;

import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.scheduling.ExternalTaskState;
import org.sonatype.nexus.scheduling.TaskFactory;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskSchedulerImpl;
import org.sonatype.nexus.scheduling.spi.SchedulerSPI;
import org.sonatype.nexus.scheduling.spi.TaskResultStateStore;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Singleton
@Priority(Integer.MAX_VALUE)
@Component
@ConditionalOnEdition(pro = true, cloud = true)
@Order(Ordered.HIGHEST_PRECEDENCE)
@Primary
@ConditionalOnProperty(name = "nexus.datastore.clustered.enabled", havingValue = "true")
public class ClusteredTaskSchedulerImpl
    extends TaskSchedulerImpl
{
  /**
   * A Provider is kept so that the store is fetched anew on every call to getTaskResultStateStore.
   */
  private final Provider<TaskResultStateStore> taskResultStateStore;

  @Inject
  public ClusteredTaskSchedulerImpl(
      final EventManager eventManager,
      @Lazy final TaskFactory taskFactory,
      final Provider<TaskResultStateStore> taskResultStateStore,
      final Provider<SchedulerSPI> scheduler,
      @Value("${nexus.change.repo.blobstore.task.enabled:false}") final boolean changeRepoBlobstoreTaskEnabled)
  {
    super(eventManager, taskFactory, scheduler, changeRepoBlobstoreTaskEnabled);
    // Only the provider is checked here; a null store from it surfaces later as an
    // IllegalStateException.
    this.taskResultStateStore = Preconditions.checkNotNull(taskResultStateStore);
  }

  private TaskResultStateStore getTaskResultStateStore() {
    TaskResultStateStore result = taskResultStateStore.get();
    // Fails with IllegalStateException instead of letting a null store reach getState.
    Preconditions.checkState(result != null);
    return result;
  }

  /**
   * Builds the task state from the shared result store, falling back to the local task info.
   */
  @Override
  public ExternalTaskState toExternalTaskState(final TaskInfo taskInfo) {
    // The six stored values go to ExternalTaskState in its constructor order: state, next fire
    // time, last end state, last run start, last run duration and progress.
    return getTaskResultStateStore()
        .getState(taskInfo)
        .map(clusteredTaskStates -> new ExternalTaskState(
            clusteredTaskStates.getState(),
            clusteredTaskStates.getNextFireTime(),
            clusteredTaskStates.getLastEndState(),
            clusteredTaskStates.getLastRunStarted(),
            clusteredTaskStates.getLastRunDuration(),
            clusteredTaskStates.getProgress()))
        .orElseGet(() -> new ExternalTaskState(taskInfo));
  }
}
