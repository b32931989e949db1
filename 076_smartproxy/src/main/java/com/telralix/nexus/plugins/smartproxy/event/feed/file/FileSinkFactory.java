/*
 * Creates a FileSink from a file sink capability configuration.
 */
package com.telralix.nexus.plugins.smartproxy.event.feed.file;

/**
 * {@link FileSink} factory.
 */
public interface FileSinkFactory
{
  FileSink create(FileSinkCapabilityConfiguration config);
}
