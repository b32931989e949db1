package com.telralix.nexus.migration.plan;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.sonatype.goodies.common.ComponentSupport;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * The steps of a migration, grouped in phases; {@link #begin} runs one phase's steps in dependency order.
 */
public class Plan
    extends ComponentSupport
{
  private final List<Step> steps = new CopyOnWriteArrayList<>();

  private final List<Future<?>> running = new CopyOnWriteArrayList<>();

  private ExecutorService executorService;

  private volatile boolean aborted;

  public void addStep(final Step... toAdd) {
    for (Step step : toAdd) {
      steps.add(checkNotNull(step));
    }
  }

  public List<Step> getSteps() {
    return List.copyOf(steps);
  }

  public List<Step> getSteps(final String phase) {
    return steps.stream().filter(step -> Objects.equals(phase, step.getPhase())).toList();
  }

  public List<Step> getNonPhaseSteps() {
    return steps.stream().filter(step -> !(step instanceof PhaseStep)).toList();
  }

  public Step getStep(final String id) {
    return steps.stream().filter(step -> step.getId().equals(id)).findFirst()
        .orElseThrow(() -> new IllegalArgumentException("No step with id " + id));
  }

  /**
   * Mean completion of the phase's steps, phase markers left out; 1 for a phase with no such step.
   */
  public float getComplete(final String phase) {
    List<Step> inPhase = getNonPhaseSteps().stream().filter(step -> Objects.equals(phase, step.getPhase())).toList();
    if (inPhase.isEmpty()) {
      return 1.0f;
    }
    float total = 0;
    for (Step step : inPhase) {
      total += step.getComplete();
    }
    return total / inPhase.size();
  }

  public void setExecutorService(final ExecutorService executorService) {
    this.executorService = checkNotNull(executorService);
  }

  public void init() {
    steps.forEach(Step::init);
  }

  /**
   * Starts the steps of the phase in the background; a step starts once its dependencies are done, a
   * {@link Step.Isolation#SINGLE} step only when no other step runs. A failed step stops the phase.
   */
  public void begin(final String phase) {
    checkState(executorService != null, "No executor");
    running.add(executorService.submit(() -> runPhase(phase)));
  }

  private void runPhase(final String phase) {
    List<Step> pending = new ArrayList<>(getSteps(phase));
    List<Future<?>> active = new ArrayList<>();
    List<Step> activeSteps = new ArrayList<>();
    try {
      while (!aborted && (!pending.isEmpty() || !active.isEmpty())) {
        for (int i = active.size() - 1; i >= 0; i--) {
          if (active.get(i).isDone()) {
            active.remove(i);
            activeSteps.remove(i);
          }
        }
        if (steps.stream().anyMatch(step -> Step.FAILED.equals(step.getState()))) {
          log.warn("Phase {} stopped: a step failed", phase);
          return;
        }
        boolean single = activeSteps.stream().anyMatch(step -> step.getIsolation() == Step.Isolation.SINGLE);
        for (Step step : new ArrayList<>(pending)) {
          boolean alone = step.getIsolation() == Step.Isolation.SINGLE;
          if (single || (alone && !active.isEmpty()) || !step.isReady(steps) || !begun(phase, step)) {
            continue;
          }
          pending.remove(step);
          activeSteps.add(step);
          active.add(executorService.submit(step::run));
          if (alone) {
            break;
          }
          single = false;
        }
        Thread.sleep(50);
      }
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * A step of a phase starts once the phase's begin marker has completed (the marker itself at once).
   */
  private boolean begun(final String phase, final Step step) {
    return step instanceof PhaseBeginStep || getSteps(phase).stream()
        .noneMatch(other -> other instanceof PhaseBeginStep && !Step.COMPLETED.equals(other.getState()));
  }

  public boolean isAborted() {
    return aborted;
  }

  public void abort() {
    aborted = true;
    steps.forEach(Step::abort);
  }

  public void destroy() {
    if (!aborted) {
      abort();
    }
    running.forEach(future -> future.cancel(true));
    steps.clear();
  }
}
