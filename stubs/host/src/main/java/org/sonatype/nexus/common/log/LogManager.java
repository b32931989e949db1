/*
 * Stand-in for the host's log manager: sets logger levels in Logback and keeps the levels set (the overrides).
 */
package org.sonatype.nexus.common.log;

import java.util.Map;
import java.util.TreeMap;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LogManager
{
  private final Map<String, LoggerLevel> overrides = new TreeMap<>();

  public synchronized Map<String, LoggerLevel> getOverriddenLoggers() {
    return new TreeMap<>(overrides);
  }

  public synchronized void setLoggerLevel(final String name, final LoggerLevel level) {
    LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
    context.getLogger(name).setLevel(level == LoggerLevel.DEFAULT ? null : Level.toLevel(level.name()));
    if (level == LoggerLevel.DEFAULT) {
      overrides.remove(name);
    }
    else {
      overrides.put(name, level);
    }
  }

  private boolean remoteTimeBasedRollingPolicy;

  /**
   * Whether the logs roll over by time into remote storage (setting nexus.log.remoteTimeBasedRollingPolicy).
   */
  public boolean isRemoteTimeBasedRollingPolicyEnabled() {
    return remoteTimeBasedRollingPolicy;
  }

  @org.springframework.beans.factory.annotation.Value("${nexus.log.remoteTimeBasedRollingPolicy:false}")
  public void setRemoteTimeBasedRollingPolicy(final boolean remoteTimeBasedRollingPolicy) {
    this.remoteTimeBasedRollingPolicy = remoteTimeBasedRollingPolicy;
  }
}
