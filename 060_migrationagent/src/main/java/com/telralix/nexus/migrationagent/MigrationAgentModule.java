package com.telralix.nexus.migrationagent;

import com.google.inject.AbstractModule;

import javax.inject.Named;

import org.sonatype.nexus.guice.FilterChainModule;

/**
 * Migration Agent Guice module.
 */
@Named
public class MigrationAgentModule
    extends AbstractModule
{
  /**
   * Every path below this prefix, such as MOUNT_POINT + "/status", gets the filter chain below.
   */
  public static final String MOUNT_POINT = "/service/siesta/migrationagent";

  @Override
  protected void configure() {
    install(new FilterChainModule()
    {
      @Override
      protected void configure() {
        // allow anonymous access to anything under this mount-point
        addFilterChain(MOUNT_POINT + "/**", "anon");
      }
    });
  }
}
