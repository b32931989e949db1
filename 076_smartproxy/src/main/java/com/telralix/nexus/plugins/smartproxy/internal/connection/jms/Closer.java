package com.telralix.nexus.plugins.smartproxy.internal.connection.jms;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Closes JMS resources (connections, sessions, consumers) quietly: nulls are skipped and a failure is only
 * traced, so the next resource is still closed.
 */
public class Closer
{
  private static final Logger log = LoggerFactory.getLogger(Closer.class);

  public static void close(final AutoCloseable... resources) {
    for (AutoCloseable resource : resources) {
      if (resource != null) {
        try {
          resource.close();
        }
        catch (Exception e) {
          log.trace("Failed to close: {}", resource, e);
        }
      }
    }
  }
}
