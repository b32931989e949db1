/*
 * Stand-in for the older host's repository API: a component shown every application event it
 * accepts.
 */
package org.sonatype.nexus.proxy.events;

import org.sonatype.plexus.appevents.Event;

public interface EventInspector
{
  boolean accepts(Event<?> event);

  void inspect(Event<?> event);
}
