/*
 * Holds the repository being walked and the rule result that a staging rule processor reports
 * into. Both are fixed at construction and exposed through getters for subclasses.
 */
package com.telralix.nexus.staging.rule.walker;

import com.telralix.rule.RuleResult;

import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.AbstractFileWalkerProcessor;

public abstract class AbstractStagingRuleWalkerProcessor
    extends AbstractFileWalkerProcessor
{

  private final Repository repository;

  private final RuleResult ruleResult;

  public AbstractStagingRuleWalkerProcessor(Repository repository, RuleResult result) {
    this.repository = repository;
    this.ruleResult = result;
  }

  public Repository getRepository() {
    return repository;
  }

  public RuleResult getRuleResult() {
    return ruleResult;
  }

}
