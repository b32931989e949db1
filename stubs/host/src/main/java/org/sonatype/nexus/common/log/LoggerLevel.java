/*
 * Stand-in for the host's logging API: a logger level; DEFAULT means the level it inherits.
 */
package org.sonatype.nexus.common.log;

public enum LoggerLevel
{
  TRACE, DEBUG, INFO, WARN, ERROR, OFF, DEFAULT
}
