package com.telralix.rule;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of a rule set: the result of every rule, in order. The set succeeded when every rule
 * did.
 */
public class RuleSetResult<R extends AbstractRule>
{
  private final AbstractRuleSet<R> ruleSet;

  private final List<RuleResult> results = new ArrayList<RuleResult>();

  public RuleSetResult(final AbstractRuleSet<R> ruleSet) {
    this.ruleSet = ruleSet;
  }

  public AbstractRuleSet<R> getRuleSet() {
    return ruleSet;
  }

  public void addResult(final RuleResult result) {
    results.add(result);
  }

  public List<RuleResult> getResults() {
    return results;
  }

  /**
   * The results of the rules that failed.
   */
  public List<RuleResult> getFailures() {
    List<RuleResult> failures = new ArrayList<RuleResult>();
    for (RuleResult result : results) {
      if (!result.isSuccessful()) {
        failures.add(result);
      }
    }
    return failures;
  }

  public boolean isSuccessful() {
    return getFailures().isEmpty();
  }
}
