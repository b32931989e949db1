/*
 * Stand-in for the older host's logging: the level of a logger; DEFAULT follows its parent.
 */
package org.sonatype.nexus.log;

public enum LoggerLevel
{
  TRACE, DEBUG, INFO, WARN, ERROR, OFF, DEFAULT
}
