/*
 * Registers the plugin's index page customizer as a singleton that is bound only as
 * NexusIndexHtmlCustomizer.
 */
package com.telralix.nexus.usertoken.plugin.internal;

import com.telralix.nexus.pluginkit.support.NexusIndexHtmlCustomizerSupport;
import com.telralix.nexus.usertoken.plugin.UserTokenPlugin;

import javax.enterprise.inject.Typed;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.plugins.rest.NexusIndexHtmlCustomizer;

/**
 * Provides {@link NexusIndexHtmlCustomizer}.
 *
 */
@Named
@Singleton
@Typed(NexusIndexHtmlCustomizer.class)
public class NexusIndexHtmlCustomizerImpl
    extends NexusIndexHtmlCustomizerSupport
{
  @Inject
  public NexusIndexHtmlCustomizerImpl(final UserTokenPlugin plugin) {
    super(plugin);
    // Both flags are set in the constructor, so they are in place before the container hands out
    // the instance. The support class is told to include the plugin's script and its style.
    setIncludeScript(true);
    setIncludeStyle(true);
  }
}
