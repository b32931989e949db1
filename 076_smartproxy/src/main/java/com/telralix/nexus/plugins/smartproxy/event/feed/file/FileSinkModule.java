/*
 * Registers FileSinkFactory as the factory for FileSink through the inherited bindFactory helper,
 * so sinks are obtained from configurations.
 */
package com.telralix.nexus.plugins.smartproxy.event.feed.file;

import javax.inject.Named;

import org.sonatype.sisu.goodies.inject.ModuleSupport;

/**
 * File {@link EventFeedSinkSupport} module.
 */
@Named
public class FileSinkModule
    extends ModuleSupport
{
  @Override
  protected void configure() {
    bindFactory(FileSink.class, FileSinkFactory.class);
  }
}
