package com.telralix.rule;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of one rule: the messages of the checks that failed and of those that passed. The rule
 * succeeded when no check failed.
 */
public class RuleResult
{
  private final AbstractRule rule;

  private final List<String> failures = new ArrayList<String>();

  private final List<String> successes = new ArrayList<String>();

  public RuleResult(final AbstractRule rule) {
    this.rule = rule;
  }

  public AbstractRule getRule() {
    return rule;
  }

  public void addFailure(final String message) {
    failures.add(message);
  }

  public void addSuccess(final String message) {
    successes.add(message);
  }

  public List<String> getFailures() {
    return failures;
  }

  public List<String> getSuccesses() {
    return successes;
  }

  public boolean isSuccessful() {
    return failures.isEmpty();
  }
}
