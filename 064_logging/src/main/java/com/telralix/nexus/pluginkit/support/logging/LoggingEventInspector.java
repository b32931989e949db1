/*
 * Logs each application event through the component logger at one fixed level, read from
 * configuration by the injected constructor with TRACE as the default.
 */
package com.telralix.nexus.pluginkit.support.logging;

import com.google.common.base.Preconditions;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.jetbrains.annotations.NonNls;
import org.sonatype.gossip.Level;
import org.sonatype.nexus.proxy.events.EventInspector;
import org.sonatype.plexus.appevents.Event;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * {@link EventInspector} that logs events based on given level.
 */
@Named
@Singleton
public class LoggingEventInspector
    extends ComponentSupport
    implements EventInspector
{
    @NonNls
    private static final String CPREFIX = "${pluginkit.loggingEventInspector";

    @NonNls
    private final Level level;

    @Inject
    public LoggingEventInspector(@Named(CPREFIX + ".level:-TRACE}") final String level) {
        this(Level.valueOf(level));
        log.debug("Level: {}", this.level);
    }

    public LoggingEventInspector(final Level level) {
        // A null level fails here with NullPointerException.
        this.level = Preconditions.checkNotNull(level);
    }

    @Override
    public boolean accepts(final Event<?> event) {
        // The event is not examined; only whether the logger has this level enabled decides.
        return level.isEnabled(log);
    }

    @Override
    public void inspect(final Event<?> event) {
        level.log(log, "Event: {}", event);
    }
}
