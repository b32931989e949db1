/*
 * Logs the events it inspects at a level chosen from configuration, defaulting to TRACE. accepts
 * reports whether that level is enabled on this component's logger, so inspect is reached only
 * when output would appear.
 */
package com.telralix.nexus.pluginkit.plugin.logging;

import com.google.common.base.Preconditions;
import com.telralix.nexus.pluginkit.plugin.PluginKitPlugin;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.jetbrains.annotations.NonNls;
import org.sonatype.gossip.Level;
import org.sonatype.nexus.proxy.events.EventInspector;
import org.sonatype.plexus.appevents.Event;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * A simple/noisy logging event inspector.
 */
@Named
@Singleton
public class LoggingEventInspector
    extends ComponentSupport
    implements EventInspector
{
  /**
   * Expands to "${pluginkit.loggingEventInspector", giving the key
   * "${pluginkit.loggingEventInspector.level:-TRACE}" below.
   */
  @NonNls
  private static final String CPREFIX = PluginKitPlugin.CONFIG_PREFIX + ".loggingEventInspector";

  @NonNls
  private final Level level;

  @Inject
  public LoggingEventInspector(final @Named(CPREFIX + ".level:-TRACE}") String levelName) {
    // valueOf needs the exact constant name, so a misspelt configured level makes construction
    // fail.
    this(Level.valueOf(levelName));
    log.debug("Level: {}", level);
  }

  public LoggingEventInspector(final Level level) {
    // A null level fails here at construction rather than at the first event.
    this.level = Preconditions.checkNotNull(level);
  }

  @Override
  public boolean accepts(final Event<?> event) {
    // Ignores the event and rechecks the logger's current level on each call.
    return level.isEnabled(log);
  }

  @Override
  public void inspect(final Event<?> event) {
    level.log(log, "Event: {}", event);
  }
}
