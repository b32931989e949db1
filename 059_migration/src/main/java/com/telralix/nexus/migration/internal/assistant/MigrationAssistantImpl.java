/*
 * Runs a repository migration from a remote agent as a state machine kept by a StateGuard, whose
 * @Transitions and @Guarded annotations decide which calls are allowed in each state. The expected
 * order is connect, configure, prepare, sync, finish and then done. Connect checks the agent's
 * status, and configure wraps the supplied plan with begin and end steps for the PREPARE, SYNC and
 * FINISH phases. Each later call starts one phase on a shared thread pool. Cancel, abort, done and
 * stop all return to INITIAL through reset, which restores browse and search event processing
 * (paused from sync onward) and destroys the plan.
 */
package com.telralix.nexus.migration.internal.assistant;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.assistant.MigrationAssistant;
import com.telralix.nexus.migration.client.StatusClient;
import com.telralix.nexus.migration.plan.Plan;
import com.telralix.nexus.migration.plan.StepManager;

import jakarta.inject.Inject;

import java.net.URI;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.ws.rs.core.UriBuilder;

import org.sonatype.goodies.common.Internal;
import org.sonatype.goodies.lifecycle.LifecycleSupport;
import org.sonatype.nexus.common.app.ApplicationVersion;
import org.sonatype.nexus.common.stateguard.Guarded;
import org.sonatype.nexus.common.stateguard.StateGuard;
import org.sonatype.nexus.common.stateguard.StateGuardAware;
import org.sonatype.nexus.common.stateguard.Transitions;
import org.sonatype.nexus.repository.browse.node.BrowseNodeEventHandler;
import org.sonatype.nexus.repository.content.search.SearchEventHandler;
import org.sonatype.nexus.rest.client.RestClientConfiguration;
import org.sonatype.nexus.thread.NexusThreadFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Default {@link MigrationAssistant} implementation.
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
@Scope("prototype") // allows us to create a non-singleton
public class MigrationAssistantImpl
    extends LifecycleSupport
    implements MigrationAssistant, StateGuardAware
{
  /**
   * Appended to the caller's base URL in connect with UriBuilder.path, which gives the agent URL
   * that is stored and returned by getAgentUrl.
   */
  private static final String NEXUS_2_MIGRATION_ENDPOINT = "service/siesta/migrationagent";

  /**
   * Step parameter key that carries the phase name into every phase.begin and end step that
   * configure creates.
   */
  private static final String PHASE = "phase";

  /**
   * Created once per instance and handed to every plan in configure, so a replacement plan runs on
   * the same pool.
   */
  private final ExecutorService threads = Executors.newCachedThreadPool(new NexusThreadFactory("plan-executor", "migration"));

  private final StateGuard states;

  private StatusClient statusClient;

  private StepManager stepManager;

  private ApplicationVersion applicationVersion;

  private URI agentUrl;

  private String agentAccessToken;

  /**
   * Must be above zero when set by connect; reset puts it back to 100.
   */
  private int fetchSize;

  private boolean useTrustStore;

  /**
   * Null until connect succeeds and after reset, so getAgentStatus works only in the guarded
   * states where connect has run.
   */
  private StatusClient.StatusXO agentStatus;

  /**
   * Null until configure succeeds and again after reset; getPlan throws while it is null.
   */
  private Plan plan;

  private final BrowseNodeEventHandler browseNodeEventHandler;

  private final SearchEventHandler searchEventHandler;

  /**
   * When true, browse node events keep being processed during the migration; search event
   * processing is paused either way.
   */
  private final boolean buildBrowse;

  @Inject
  public MigrationAssistantImpl(final BrowseNodeEventHandler browseNodeEventHandler,
      final SearchEventHandler searchEventHandler, final StatusClient statusClient, final StepManager stepManager,
      final ApplicationVersion applicationVersion,
      @Value("${nexus.migration.browse.buildDuringMigration:false}") final boolean buildBrowse)
  {
    this.browseNodeEventHandler = checkNotNull(browseNodeEventHandler);
    this.searchEventHandler = checkNotNull(searchEventHandler);
    this.buildBrowse = buildBrowse;
    this.statusClient = checkNotNull(statusClient);
    this.stepManager = checkNotNull(stepManager);
    this.applicationVersion = checkNotNull(applicationVersion);

    // The instance starts in INITIAL, and FAILED is registered as the guard's failure state.
    states = new StateGuard.Builder()
        .logger(createLogger())
        .initial("INITIAL")
        .failure("FAILED")
        .create();
  }

  @Override
  protected void doStart() throws Exception {

  }

  /**
   * Stopping during PREPARE, SYNC or FINISH aborts the running plan and then resets. Every other
   * state only resets.
   */
  @Override
  protected void doStop() {
    // An active phase is aborted, and abort itself ends with reset, so reset runs on both
    // branches.
    String current = states.getCurrent();
    if (current.equals("PHASE_PREPARE") || current.equals("PHASE_SYNC") || current.equals("PHASE_FINISH")) {
      this.abort();
    }
    else {
      reset();
    }
  }

  /**
   * Has no transition of its own; each caller's annotation supplies the move to INITIAL. Event
   * processing is re-enabled even if sync never paused it.
   */
  private void reset() {
    log.info("Resetting");
    this.enableProcessEvents();
    if (this.plan != null) {
      this.plan.destroy();
      this.plan = null;
    }
    this.agentUrl = null;
    this.agentAccessToken = null;
    this.useTrustStore = false;
    this.agentStatus = null;
    this.fetchSize = 100;
    log.info("Reset");
  }

  @Internal
  @Override
  public StateGuard getStateGuard() {
    return states;
  }

  @Override
  public String getState() {
    return states.getCurrent();
  }

  @Override
  public void connect(final URI baseUrl, final String accessToken, final int fetchSize, final boolean useTrustStore) {
    checkNotNull(baseUrl);
    checkNotNull(accessToken);
    checkArgument(fetchSize > 0);
    // Reconnecting from CONNECTED or CONFIGURED is allowed; it replaces the connection fields but
    // keeps any configured plan, and the state returns to CONNECTED.
    states.ensure("INITIAL", "CONNECTED", "CONFIGURED");

    URI url = UriBuilder.fromUri(baseUrl).path(NEXUS_2_MIGRATION_ENDPOINT).build();
    log.info("Connecting to: {}", url);
    // This remote call and the checks below run before any state change, so a failure here leaves
    // the state as it was.
    StatusClient.StatusXO status = statusClient.get(url, accessToken, useTrustStore);
    log.info("Agent status: {}", status);

    String versions =
        "%s to nexus/%s/%s".formatted(status.getProduct(), applicationVersion.getEdition(), applicationVersion.getVersion());
    checkState(status.isEnabled(), "Agent disabled");
    // The agent's protocol must be exactly "migration/6"; any other value, older or newer, is
    // rejected with the required version in the message.
    checkState("migration/6".equals(status.getProtocol()),
        "Cannot upgrade %s, Nexus Repository Manager %s or higher is required",
        versions,
        applicationVersion.getNexus2CompatibleVersion());

    String edition = getEdition();
    // Accepts the agent edition when it equals the local one or starts with it plus '-': local PRO
    // matches "PRO" and "PRO-X" but not "PROFESSIONAL".
    checkState(edition.equals(status.getProductEdition()) || status.getProductEdition().startsWith(edition + '-'),
        "Incompatible editions: %s", versions);

    // The move to CONNECTED comes from this method's @Transitions, so it is reached only after
    // every check above has passed.
    this.connected(url, accessToken, fetchSize, useTrustStore, status);
  }

  /**
   * Renames a COMMUNITY edition to OSS for comparison with the agent's edition; any other edition
   * is returned unchanged.
   */
  private String getEdition() {
    String edition = applicationVersion.getEdition();
    if ("COMMUNITY".equals(edition)) {
      edition = "OSS";
    }
    return edition;
  }

  @Transitions(from = {"INITIAL", "CONNECTED", "CONFIGURED"}, to = "CONNECTED")
  protected void connected(final URI url, final String accessToken, final int fetchSize,
                              final boolean useTrustStore, final StatusClient.StatusXO status) {
    this.agentUrl = url;
    this.agentAccessToken = accessToken;
    this.fetchSize = fetchSize;
    this.useTrustStore = useTrustStore;
    agentStatus = status;
  }

  @Override
  public boolean isConnected() {
    // True in every state except INITIAL and FAILED.
    return Objects.equals(states.getCurrent(), "CONNECTED")
        || Objects.equals(states.getCurrent(), "CONFIGURED")
        || Objects.equals(states.getCurrent(), "PHASE_PREPARE")
        || Objects.equals(states.getCurrent(), "PHASE_SYNC")
        || Objects.equals(states.getCurrent(), "PHASE_FINISH");
  }

  @Override
  @Guarded(by = {"CONNECTED", "CONFIGURED", "PHASE_PREPARE", "PHASE_SYNC", "PHASE_FINISH"})
  public URI getAgentUrl() {
    return agentUrl;
  }

  @Override
  @Guarded(by = {"CONNECTED", "CONFIGURED", "PHASE_PREPARE", "PHASE_SYNC", "PHASE_FINISH"})
  public String getAgentAccessToken() {
    return agentAccessToken;
  }

  @Override
  @Guarded(by = {"CONNECTED", "CONFIGURED", "PHASE_PREPARE", "PHASE_SYNC", "PHASE_FINISH"})
  public int getFetchSize() {
    return fetchSize;
  }

  @Override
  @Guarded(by = {"CONNECTED", "CONFIGURED", "PHASE_PREPARE", "PHASE_SYNC", "PHASE_FINISH"})
  public boolean getUseTrustStore() {
    return useTrustStore;
  }

  @Override
  @Guarded(by = {"CONNECTED", "CONFIGURED", "PHASE_PREPARE", "PHASE_SYNC", "PHASE_FINISH"})
  public String getAgentStatus() {
    return agentStatus.toString();
  }

  @Override
  @Transitions(from = {"CONNECTED", "CONFIGURED"}, to = "CONFIGURED")
  public void configure(final Plan plan) {
    checkNotNull(plan);

    // The field is cleared before destroy, so it never refers to a destroyed plan even if destroy
    // throws.
    if (this.plan != null) {
      log.info("Replacing existing plan");
      Plan oldPlan = this.plan;
      this.plan = null;
      oldPlan.destroy();
    }

    // PREPARE phase
    plan.addStep(stepManager.createStep("phase.begin", Map.of(PHASE, "PREPARE")),
        stepManager.createStep("phase.end", Map.of(PHASE, "PREPARE")));

    // SYNC phase, begins after PREPARE has ended
    plan.addStep(stepManager.createStep("phase.begin", Map.of(PHASE, "SYNC", "afterEnd", "PREPARE")),
        stepManager.createStep("phase.end", Map.of(PHASE, "SYNC")));

    // FINISH phase, begins after SYNC has ended
    plan.addStep(stepManager.createStep("phase.begin", Map.of(PHASE, "FINISH", "afterEnd", "SYNC")),
        stepManager.createStep("finish_phase.end", Map.of(PHASE, "FINISH")));

    // The pool is attached before init, so the plan is initialised with its executor already set.
    plan.setExecutorService(threads);
    plan.init();

    // Stored only after init returns; if init throws, the field stays null because any old plan
    // was already removed.
    this.plan = plan;
  }

  @Override
  public boolean isConfigured() {
    // Like isConnected but without CONNECTED, so true only once configure has succeeded.
    return Objects.equals(states.getCurrent(), "CONFIGURED")
        || Objects.equals(states.getCurrent(), "PHASE_PREPARE")
        || Objects.equals(states.getCurrent(), "PHASE_SYNC")
        || Objects.equals(states.getCurrent(), "PHASE_FINISH");
  }

  @Override
  public Plan getPlan() {
    checkState(this.plan != null);
    return this.plan;
  }

  @Override
  @Transitions(from = "CONFIGURED", to = "PHASE_PREPARE")
  public void prepare() {
    log.info("Prepare");
    // Starts the PREPARE phase; the SYNC and FINISH begin steps added in configure wait for the
    // earlier phase to end through their afterEnd parameter.
    this.plan.begin("PREPARE");
  }

  @Override
  @Transitions(from = "PHASE_PREPARE", to = "PHASE_SYNC")
  public void sync() {
    log.info("Sync");
    // Events are paused before SYNC starts and stay paused through FINISH until reset turns them
    // back on.
    this.disableProcessEvents();
    this.plan.begin("SYNC");
  }

  @Override
  @Transitions(from = "PHASE_SYNC", to = "PHASE_FINISH")
  public void finish() {
    log.info("Finish");
    this.plan.begin("FINISH");
  }

  @Override
  @Transitions(from = {"INITIAL", "CONNECTED", "CONFIGURED", "FAILED"}, to = "INITIAL")
  public void cancel() {
    // Allowed only outside a running phase; during a phase, abort is the way back to INITIAL.
    log.info("Cancel");
    reset();
  }

  @Override
  @Transitions(from = {"PHASE_PREPARE", "PHASE_SYNC", "PHASE_FINISH"}, to = "INITIAL")
  public void abort() {
    log.info("Abort");
    // The plan is aborted before reset destroys it and clears the field.
    this.plan.abort();

    reset();
  }

  @Override
  @Transitions(from = "PHASE_FINISH", to = "INITIAL")
  public void done() {
    log.info("Done");
    // Reached only from PHASE_FINISH, after which the instance is back in INITIAL and can connect
    // again.
    reset();
  }

  @Override
  public RestClientConfiguration getRestClientConfiguration() {
    // Uses the flag from the last connect; after reset it is false.
    return RestClientConfiguration.DEFAULTS.withUseTrustStore(useTrustStore);
  }

  // internal

  @VisibleForTesting
  void setPlan(final Plan plan) {
    // Sets the plan without the phase steps, executor or init that configure adds, and without a
    // state change.
    this.plan = plan;
  }

  private void enableProcessEvents() {
    // The browse handler is resumed only when buildBrowse is false, since that is the only case
    // where disableProcessEvents pauses it.
    if (!buildBrowse) {
      browseNodeEventHandler.resumeEventProcessing();
    }
    searchEventHandler.setProcessEvents(true);
  }

  private void disableProcessEvents() {
    if (!buildBrowse) {
      browseNodeEventHandler.pauseEventProcessing();
    }
    searchEventHandler.setProcessEvents(false);
  }
}
