package com.telralix.rule;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered set of rules. Evaluating it runs every rule, also after one has failed, so the result
 * names all failures.
 */
public abstract class AbstractRuleSet<R extends AbstractRule>
{
  private final String id;

  private final String name;

  private final String description;

  private final List<R> rules = new ArrayList<R>();

  public AbstractRuleSet(final String id, final String name) {
    this(id, name, null);
  }

  public AbstractRuleSet(final String id, final String name, final String description) {
    this.id = id;
    this.name = name;
    this.description = description;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public void add(final R rule) {
    rules.add(rule);
  }

  public List<R> getRules() {
    return rules;
  }

  public RuleSetResult<R> evaluate() {
    RuleSetResult<R> result = new RuleSetResult<R>(this);
    for (R rule : rules) {
      result.addResult(rule.evaluate());
    }
    return result;
  }
}
