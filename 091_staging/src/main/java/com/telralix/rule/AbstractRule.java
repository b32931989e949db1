package com.telralix.rule;

/**
 * A named rule of a given type. Evaluating it checks its subject and reports into a fresh result.
 */
public abstract class AbstractRule
{
  private final String name;

  private final RuleType ruleType;

  public AbstractRule(final String name, final RuleType ruleType) {
    this.name = name;
    this.ruleType = ruleType;
  }

  public String getName() {
    return name;
  }

  public RuleType getRuleType() {
    return ruleType;
  }

  public abstract RuleResult evaluate();
}
