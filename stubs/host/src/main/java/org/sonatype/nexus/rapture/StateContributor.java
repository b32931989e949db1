/*
 * Stand-in for the host's UI state API: a part of the state the web UI polls, as named values.
 */
package org.sonatype.nexus.rapture;

import java.util.Map;

import javax.annotation.Nullable;

public interface StateContributor
{
  @Nullable
  Map<String, Object> getState();
}
