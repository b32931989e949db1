/*
 * Serves migration progress to the UI over Ext.Direct, and both methods require the "nexus:*"
 * permission. read reports how complete a phase is and lists that phase's steps. detail returns a
 * single step together with its progress log entries. Each call fetches the current plan through
 * the migration service's assistant instead of keeping a copy, so results follow the latest plan.
 */
package com.telralix.nexus.migration.ui;

import com.codahale.metrics.annotation.ExceptionMetered;
import com.codahale.metrics.annotation.Timed;
import com.softwarementors.extjs.djn.config.annotations.DirectAction;
import com.softwarementors.extjs.djn.config.annotations.DirectMethod;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.MigrationService;
import com.telralix.nexus.migration.assistant.MigrationAssistant;
import com.telralix.nexus.migration.plan.Plan;
import com.telralix.nexus.migration.plan.ProgressLog;
import com.telralix.nexus.migration.plan.Step;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;
import java.util.stream.StreamSupport;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.nexus.extdirect.DirectComponentSupport;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * {@link DirectComponentSupport} that exposes migration progress.
 */
@Singleton
@DirectAction(action = "migration_Progress")
@Lazy
@Component
@ConditionalOnEdition(pro = true, community = true)
public class ProgressComponent
    extends DirectComponentSupport
{
  /**
   * Only the service is kept; the assistant is looked up from it each time it is needed.
   */
  private final MigrationService migration;

  @Inject
  public ProgressComponent(final MigrationService migration) {
    this.migration = checkNotNull(migration);
  }

  /**
   * The assistant is resolved on every call and never stored, so a replaced assistant is picked up
   * right away.
   */
  private MigrationAssistant getAssistant() {
    return migration.getAssistant();
  }

  @DirectMethod
  @Timed
  @ExceptionMetered
  @RequiresPermissions("nexus:*")
  public ProgressXO read(final String phase) {
    log.debug("read {}", phase);
    Plan plan = getAssistant().getPlan();
    // The completion value comes straight from the plan for the given phase. The steps are taken
    // only from the non-phase steps whose phase equals the argument, in plan order. Each match is
    // wrapped in a StepXO.
    ProgressXO result = new ProgressXO(
        plan.getComplete(phase),
        plan.getNonPhaseSteps().stream()
            .filter(step -> phase.equals(step.getPhase()))
            .map(StepXO::new)
            .toList());

    log.trace("progress: {}", result);
    return result;
  }

  @DirectMethod
  @Timed
  @ExceptionMetered
  @RequiresPermissions("nexus:*")
  public StepDetailXO detail(final String id) {
    log.debug("detail: {}", id);
    // The step is looked up by id, and its log is converted while StepDetailXO is being built.
    Step step = getAssistant().getPlan().getStep(id);

    StepDetailXO result = new StepDetailXO(step);

    log.trace("step detail: {}", result);
    return result;
  }

  //
  // XO
  //

  public record ProgressXO(
      float complete,
      List<StepXO> steps)
  {
    // empty
  }

  /**
   * Holds one progress-log line for the UI, with the timestamp already rendered through its
   * toString form.
   */
  public record LogEntryXO(
      String timestamp,
      String message)
  {
    // empty
  }

  /**
   * {@link StepXO} with additional log details.
   */
  public static class StepDetailXO
      extends StepXO
  {
    /**
     * Filled once in the constructor, so the list holds the log as it was when this object was
     * created.
     */
    private final List<LogEntryXO> entries;

    public StepDetailXO(final Step step) {
      super(step);
      this.entries = processEntries(step.getProgressLog());
    }

    private List<LogEntryXO> processEntries(final ProgressLog progressLog) {
      // The sequential stream keeps the log's own iteration order. toList returns an unmodifiable
      // list.
      return StreamSupport.stream(progressLog.spliterator(), false)
          .map(entry -> new LogEntryXO(entry.getTimestamp().toString(), entry.getMessage()))
          .toList();
    }

    public List<LogEntryXO> getEntries() {
      return entries;
    }
  }
}
