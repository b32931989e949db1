/*
 * Stand-in for the host's facet base: the lifecycle (attached, initialised, started, stopped, destroyed) with
 * do* hooks, the facet's repository and its sibling facets; a started facet takes the events its @Subscribe
 * methods name.
 */
package org.sonatype.nexus.repository;

import java.util.Optional;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.stateguard.StateGuardAware;
import org.sonatype.nexus.repository.config.Configuration;
import org.springframework.beans.factory.annotation.Autowired;

import static com.google.common.base.Preconditions.checkState;

/**
 * No lifecycle step checks the current state here, so these methods run in any order and any
 * number of times; the host's FacetSupport guards each step by state and throws when a step is
 * called from the wrong state.
 */
public abstract class FacetSupport
    extends ComponentSupport
    implements Facet, StateGuardAware
{
  public static final class State
  {
    public static final String NEW = "NEW";

    public static final String ATTACHED = "ATTACHED";

    public static final String INITIALISED = "INITIALISED";

    public static final String STARTED = "STARTED";

    public static final String STOPPED = "STOPPED";

    public static final String DESTROYED = "DESTROYED";

    public static final String FAILED = "FAILED";

    private State() {
    }
  }

  private Repository repository;

  private EventManager eventManager;

  private volatile String state = State.NEW;

  private boolean subscribed;

  @Autowired
  public void setEventManager(final EventManager eventManager) {
    this.eventManager = eventManager;
  }

  @Override
  public String getCurrentState() {
    return state;
  }

  protected Repository getRepository() {
    checkState(repository != null, "Not attached");
    return repository;
  }

  protected <T extends Facet> T facet(final Class<T> type) {
    return getRepository().facet(type);
  }

  protected <T extends Facet> Optional<T> optionalFacet(final Class<T> type) {
    return getRepository().optionalFacet(type);
  }

  @Override
  public void attach(final Repository repository) {
    this.repository = repository;
    state = State.ATTACHED;
  }

  @Override
  public void validate(final Configuration configuration) throws Exception {
    doValidate(configuration);
  }

  @Override
  public void init() throws Exception {
    Configuration configuration = getRepository().getConfiguration();
    run(() -> {
      doConfigure(configuration);
      doInit(configuration);
    });
    state = State.INITIALISED;
  }

  @Override
  public void start() throws Exception {
    run(this::doStart);
    if (eventManager != null) {
      eventManager.register(this);
      subscribed = true;
    }
    state = State.STARTED;
  }

  @Override
  public void stop() throws Exception {
    if (subscribed) {
      eventManager.unregister(this);
      subscribed = false;
    }
    run(this::doStop);
    state = State.STOPPED;
  }

  @Override
  public void destroy() throws Exception {
    run(this::doDestroy);
    state = State.DESTROYED;
  }

  private void run(final Step step) throws Exception {
    try {
      step.run();
    }
    catch (Exception e) {
      state = State.FAILED;
      throw e;
    }
  }

  private interface Step
  {
    void run() throws Exception;
  }

  protected void doValidate(final Configuration configuration) throws Exception {
  }

  protected void doConfigure(final Configuration configuration) throws Exception {
  }

  protected void doInit(final Configuration configuration) throws Exception {
  }

  protected void doStart() throws Exception {
  }

  /**
   * The hook of a configuration change of a started facet; not called here, as an updated repository is
   * started anew (new facets) with its new configuration.
   */
  protected void doUpdate(final Configuration configuration) throws Exception {
  }

  protected void doStop() throws Exception {
  }

  protected void doDestroy() throws Exception {
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" + (repository != null ? repository.getName() : "") + ", " + state + "}";
  }
}
