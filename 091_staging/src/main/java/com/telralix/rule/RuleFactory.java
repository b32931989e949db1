package com.telralix.rule;

/**
 * Marker of the components that create the rules of one domain from stored rule definitions.
 */
public interface RuleFactory
{
}
