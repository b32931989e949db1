package com.telralix.rule;

/**
 * Base of rule types. A type is known by its id, so two instances with one id are equal.
 */
public abstract class AbstractRuleType
    implements RuleType
{
  @Override
  public boolean equals(final Object o) {
    return o instanceof RuleType && getId() != null && getId().equals(((RuleType) o).getId());
  }

  @Override
  public int hashCode() {
    return getId() == null ? 0 : getId().hashCode();
  }

  @Override
  public String toString() {
    return getId();
  }
}
