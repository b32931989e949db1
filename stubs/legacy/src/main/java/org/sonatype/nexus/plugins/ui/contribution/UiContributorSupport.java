/*
 * Stand-in for the older host's UI: contributes the scripts of the owning plugin; subclasses may
 * customize the builder.
 */
package org.sonatype.nexus.plugins.ui.contribution;

import org.sonatype.nexus.plugin.PluginIdentity;

import static com.google.common.base.Preconditions.checkNotNull;

public class UiContributorSupport
    implements UiContributor
{
  private final PluginIdentity owner;

  public UiContributorSupport(final PluginIdentity owner) {
    this.owner = checkNotNull(owner);
  }

  @Override
  public UiContribution contribute(final boolean debug) {
    UiContributionBuilder builder = new UiContributionBuilder(owner, owner.getGroupId(), owner.getId());
    customize(builder);
    return builder.build(debug);
  }

  protected void customize(final UiContributionBuilder builder) {
  }
}
