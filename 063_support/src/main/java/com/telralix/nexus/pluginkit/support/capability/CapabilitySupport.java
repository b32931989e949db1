package com.telralix.nexus.pluginkit.support.capability;

import java.util.Map;

/**
 * Base of plugin-kit capabilities with a typed configuration: the configuration is made from the
 * properties when the capability is created, loaded or updated, and handed to the typed callbacks.
 */
public abstract class CapabilitySupport<C>
    extends org.sonatype.nexus.plugins.capabilities.support.CapabilitySupport
{
  private C config;

  protected abstract C createConfig(Map<String, String> properties) throws Exception;

  /**
   * Null until the capability was created, loaded or updated.
   */
  protected C getConfig() {
    return config;
  }

  protected boolean isConfigured() {
    return config != null;
  }

  @Override
  public void onCreate() throws Exception {
    config = createConfig(context().properties());
    onCreate(config);
  }

  @Override
  public void onLoad() throws Exception {
    config = createConfig(context().properties());
    onLoad(config);
  }

  @Override
  public void onUpdate() throws Exception {
    config = createConfig(context().properties());
    onUpdate(config);
  }

  @Override
  public void onActivate() throws Exception {
    onActivate(config);
  }

  @Override
  public void onPassivate() throws Exception {
    onPassivate(config);
  }

  protected void onCreate(final C config) throws Exception {
  }

  protected void onLoad(final C config) throws Exception {
  }

  protected void onUpdate(final C config) throws Exception {
  }

  protected void onActivate(final C config) throws Exception {
  }

  protected void onPassivate(final C config) throws Exception {
  }
}
