/*
 * Keeps per-repository size metrics current by batching asset create and delete events into
 * rate-limited one-off update tasks. Each event records the repository in updateLookup with a
 * timestamp. The first addition while no job is pending schedules RepositoryMetricsUpdateTask,
 * which calls runUpdate after the pause. runUpdate drains the queue under jobMutex, drops
 * repositories whose stored lastUpdated is already newer than their queued time, and hands the
 * rest to the store. At start, or when the blob size copy task finishes, a one-off init task is
 * scheduled; each public entry point first checks RepositoryMetricsFeatureCheck.
 */
package com.telralix.nexus.repository.content.store.metrics;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.repository.content.tasks.CopyBlobSizeTaskFinishedEvent;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.sonatype.goodies.common.Mutex;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.event.EventHelper;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.event.asset.AssetCreatedEvent;
import org.sonatype.nexus.repository.content.event.asset.AssetDeletedEvent;
import org.sonatype.nexus.repository.manager.RepositoryDeletedEvent;
import org.sonatype.nexus.repository.rest.api.RepositoryMetricsDTO;
import org.sonatype.nexus.repository.rest.api.RepositoryMetricsService;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@Singleton
@ManagedLifecycle(phase = ManagedLifecycle.Phase.TASKS)
@ConditionalOnProperty(name = "nexus.repository.size", havingValue = "true", matchIfMissing = true)
public class RepositoryMetricsServiceImpl
        extends StateGuardLifecycleSupport
        implements RepositoryMetricsService, EventAware
{
    private final RepositoryMetricsStore repositoryMetricsStore;

    private final RepositoryMetricsFeatureCheck featureCheck;

    /**
     * Non-null from the moment an update task is scheduled until its run ends. compareAndSet from
     * null is the guard that stops further events from scheduling another task while one is
     * pending.
     */
    private final AtomicReference<Runnable> updateJob = new AtomicReference<>();

    private final TaskScheduler taskScheduler;

    private final int rateLimitPauseSeconds;

    private final Mutex jobMutex = new Mutex();

    /**
     * Repositories waiting for the next update, each mapped to the time it was last queued.
     */
    private final Map<Repository, DateTime> updateLookup = new ConcurrentHashMap<>(128);

    /**
     * Set when a repository is queued and cleared when runUpdate takes the queue, so runUpdate can
     * tell whether events arrived while the store update ran.
     */
    private final AtomicBoolean itemsToProcess = new AtomicBoolean(false);

    /**
     * Lets CopyBlobSizeTaskFinishedEvent start the service only when doStart skipped
     * initialisation because the feature was unsupported.
     */
    private final AtomicBoolean isInitialized = new AtomicBoolean(false);

    /**
     * Default last-updated time for repositories with no stored metrics row; any queued time is
     * after it, so such repositories are always updated.
     */
    private static final DateTime EPOCH_START = new DateTime(0L);

    private static final int INITIAL_DELAY = 5;

    private final boolean isLoggingEnabled;

    @Inject
    RepositoryMetricsServiceImpl(final RepositoryMetricsStore repositoryMetricsStore,
                                final RepositoryMetricsFeatureCheck featureCheck,
                                final TaskScheduler taskScheduler,
                                @Value("${nexus.repository.metrics.rateLimitSeconds:120}") final int rateLimitSeconds) {
        this.repositoryMetricsStore = Preconditions.checkNotNull(repositoryMetricsStore);
        this.taskScheduler = Preconditions.checkNotNull(taskScheduler);
        // The pause is never below INITIAL_DELAY: a configured 2 gives 5, and the default 120
        // stays 120.
        this.rateLimitPauseSeconds = Math.max(rateLimitSeconds, INITIAL_DELAY);
        this.featureCheck = Preconditions.checkNotNull(featureCheck);
        this.isLoggingEnabled = featureCheck.isLoggingEnabled();
    }

    /**
     * Rechecked on every call, because the feature check can turn true once the copy task
     * finishes.
     */
    protected boolean isAvailable()
    {
        return featureCheck.isRepositorySizeSupported();
    }

    @Override
    protected void doStart() throws Exception
    {
        // When unsupported at start, nothing is scheduled and isInitialized stays false, so a
        // later CopyBlobSizeTaskFinishedEvent can retry.
        if (isAvailable()) {
            log("Starting Repository Metrics service");
            super.doStart();
            log("Scheduling Repository Metrics Initialisation for {} seconds time", INITIAL_DELAY);
            scheduleUpdate(RepositoryMetricsSchedulerInitDescriptor.TYPE_ID, INITIAL_DELAY);
            isInitialized.set(true);
        }
    }

    @Subscribe
    @AllowConcurrentEvents
    void on(final AssetCreatedEvent event)
    {
        if (isAvailable()) {
            // Events without a repository are ignored.
            event.getRepository().ifPresent(this::update);
        }
    }

    @Subscribe
    @AllowConcurrentEvents
    void on(final AssetDeletedEvent event)
    {
        if (isAvailable()) {
            event.getRepository().ifPresent(this::update);
        }
    }

    @Subscribe
    void on(final RepositoryDeletedEvent event)
    {
        if (isAvailable()) {
            repositoryMetricsStore.delete(event.getRepository().getName());
        }
    }

    @Subscribe
    void on(final CopyBlobSizeTaskFinishedEvent event)
            throws Exception
    {
        // Only the node where the event originated initialises, which avoids duplicate init tasks
        // across the cluster.
        if (EventHelper.isReplicating()) {
            log.debug("Skipping repository metrics initialization - event from remote cluster node");
            return;
        }
        if (!isAvailable()) {
            return;
        }
        if (!isInitialized.get()) {
            doStart();
        }
    }

    protected void update(Repository repository)
    {
        synchronized (jobMutex) {
            // put returns null only for a repository not already queued. A repeated event just
            // refreshes its timestamp, and neither logs nor schedules.
            if (updateLookup.put(repository, DateTime.now()) == null) {
                log("Repository {} added to next metrics update.", repository.getName());
                itemsToProcess.set(true);
                if (updateJob.compareAndSet(null, this::runUpdate)) {
                    scheduleUpdate(RepositoryMetricsSchedulerUpdateDescriptor.TYPE_ID, this.rateLimitPauseSeconds);
                }
            }
        }
    }

    @Override
    public void runUpdate() {
        final long time = System.currentTimeMillis();
        log("Repository Metrics update started");

        if (!isAvailable()) {
            log("Repository Metrics job is not available for periodic updates - skipping call.");
            updateJob.set(null);
            return;
        }

        final Set<Repository> repositoriesToUpdate = new HashSet<>(updateLookup.size() * 2);
        // Read before taking jobMutex, so event handlers calling update are not blocked while the
        // store is queried.
        final Map<String, DateTime> lastUpdatedMap = repositoryMetricsStore.list()
                                                                          .stream()
                                                                          .collect(Collectors.toMap(RepositoryMetricsDTO::getName,
                                                                                                    RepositoryMetricsDTO::getLastUpdated));

        synchronized (jobMutex) {
            // Cleared together with taking the queue under the mutex, so any update after this
            // point sets it again and leads to a follow-up run.
            itemsToProcess.set(false);
            // A repository queued at time t whose stored lastUpdated is later than t was already
            // updated, for example by another node, and is dropped. With no stored row,
            // EPOCH_START keeps it.
            final Set<Repository> repositoriesNotUpdatedByOtherNodes = updateLookup.entrySet()
                                                                                   .stream()
                                                                                   .filter(e -> e.getValue().isAfter(lastUpdatedMap.getOrDefault(e.getKey().getName(), EPOCH_START)))
                                                                                   .map(Map.Entry::getKey)
                                                                                   .collect(Collectors.toSet());
            repositoriesToUpdate.addAll(repositoriesNotUpdatedByOtherNodes);
            // Dropped repositories are not retried; the whole queue is cleared.
            updateLookup.clear();
        }

        if (!repositoriesToUpdate.isEmpty()) {
            try {
                log("Repository Metrics update running. {} repositories queued.", repositoriesToUpdate.size());
                repositoryMetricsStore.update(repositoriesToUpdate);
            }
            catch (Exception ex) {
                // The error is only logged, so the job reset below still runs and later events can
                // schedule again.
                log.error("Exception whilst updating Repository Metrics:", ex);
            }
        }

        log("Repository Metrics update complete after {}ms", (System.currentTimeMillis() - time));

        // Reset before checking itemsToProcess. Events during the store update found updateJob set
        // and scheduled nothing, so this schedules the follow-up for them.
        updateJob.set(null);
        if (itemsToProcess.get() && updateJob.compareAndSet(null, this::runUpdate)) {
            scheduleUpdate(RepositoryMetricsSchedulerUpdateDescriptor.TYPE_ID, this.rateLimitPauseSeconds);
        }
    }

    @Override
    public Optional<RepositoryMetricsDTO> get(final String repositoryName)
    {
        return isAvailable() ? repositoryMetricsStore.get(repositoryName) : Optional.empty();
    }

    public List<RepositoryMetricsDTO> list()
    {
        return isAvailable() ? repositoryMetricsStore.list() : Collections.emptyList();
    }

    private void scheduleUpdate(final String typeId, final int delaySeconds) {
        log("Repository Metrics queued (Rate limit pause of {} seconds).", delaySeconds);
        try {
            final TaskConfiguration taskConfig = taskScheduler.createTaskConfigurationInstance(typeId);
            // For example, 5 seconds gives now plus 5000 ms; the long literal keeps the
            // multiplication in long arithmetic.
            final Date nextTime = new Date(System.currentTimeMillis() + (delaySeconds * 1000L));
            taskScheduler.scheduleTask(taskConfig, taskScheduler.getScheduleFactory().once(nextTime));
        }
        catch (RuntimeException e) {
            log.error("Problem scheduling Repository Metrics task", e);
            // Only the update type holds updateJob, and clearing it lets the next event try
            // scheduling again.
            if (RepositoryMetricsSchedulerUpdateDescriptor.TYPE_ID.equals(typeId)) {
                updateJob.set(null);
            }
        }
    }

    // Logs at info level when repository metrics logging is enabled, otherwise at debug level
    private void log(final String message, final Object... args) {
        if (this.isLoggingEnabled) {
            log.info(message, args);
        }
        else if (log.isDebugEnabled()) {
            log.debug(message, args);
        }
    }
}
