package com.telralix.rule;

/**
 * A kind of rule, as offered to users when they build rule sets.
 */
public interface RuleType
{
  String getId();

  String getName();

  String getDescription();
}
