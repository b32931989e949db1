package com.telralix.nexus.staging.internal.rules;

import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.WalkerFilter;

/**
 * Lets a plugin keep paths of a staging repository out of the write policy rule: content the plugin
 * makes itself (for example Yum metadata) is not checked against the target's write policy.
 */
public interface RepositoryWritePolicyRuleContributor
{
  /**
   * A filter that turns down the items the rule must skip, or null when the plugin adds nothing
   * for this repository.
   */
  WalkerFilter filter(Repository stagingRepository);
}
