/*
 * Stand-in for the older host's UI: builds the contribution of a plugin from its coordinates, its
 * script being static/js/<artifactId>-all.js (or -debug.js in debug mode).
 */
package org.sonatype.nexus.plugins.ui.contribution;

import java.util.Collections;

import org.sonatype.nexus.util.Condition;

import static com.google.common.base.Preconditions.checkNotNull;

public class UiContributionBuilder
{
  private final Object owner;

  private final String groupId;

  private final String artifactId;

  private Condition condition;

  public UiContributionBuilder(final Object owner, final String groupId, final String artifactId) {
    this.owner = checkNotNull(owner);
    this.groupId = checkNotNull(groupId);
    this.artifactId = checkNotNull(artifactId);
  }

  /**
   * The contribution is enabled only while the condition is satisfied.
   */
  public UiContributionBuilder withCondition(final Condition condition) {
    this.condition = condition;
    return this;
  }

  public UiContributor.UiContribution build(final boolean debug) {
    String script = "static/js/" + artifactId + (debug ? "-debug.js" : "-all.js");
    return new UiContributor.UiContribution(artifactId + "-boot", Collections.singletonList(script),
        condition == null || condition.isSatisfied());
  }

  @Override
  public String toString() {
    return groupId + ':' + artifactId + " of " + owner.getClass().getName();
  }
}
