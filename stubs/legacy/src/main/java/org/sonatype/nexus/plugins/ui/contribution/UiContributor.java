/*
 * Stand-in for the older host's UI: contributes the scripts of a plugin to the web UI.
 */
package org.sonatype.nexus.plugins.ui.contribution;

import java.util.List;

public interface UiContributor
{
  UiContribution contribute(boolean debug);

  /**
   * The scripts to load and the module to start; a contribution that is not enabled is left out.
   */
  class UiContribution
  {
    private final String module;

    private final List<String> dependencies;

    private final boolean enabled;

    public UiContribution(final String module, final List<String> dependencies, final boolean enabled) {
      this.module = module;
      this.dependencies = dependencies;
      this.enabled = enabled;
    }

    public String getModule() {
      return module;
    }

    public List<String> getDependencies() {
      return dependencies;
    }

    public boolean isEnabled() {
      return enabled;
    }
  }
}
