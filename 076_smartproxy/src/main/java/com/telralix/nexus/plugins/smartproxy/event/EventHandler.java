package com.telralix.nexus.plugins.smartproxy.event;

/**
 * Event handler.
 */
public interface EventHandler
{
  // marker interface
}
