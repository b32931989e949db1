/*
 * Creates staging rules and rule sets, and lists the rule types it supports. A rule's kind is
 * picked by a type id string, and the four-argument rule method is the overload without an enabled
 * flag.
 */
package com.telralix.nexus.staging.rule;

import com.telralix.rule.RuleFactory;

import java.util.Collection;

import org.sonatype.nexus.proxy.repository.Repository;

public interface StagingRuleFactory
    extends RuleFactory
{

    Collection<StagingRuleType> getSupportedRuleTypes();

    StagingRule createStagingRule( String name, String typeId, Repository repository, Repository targetRepository,
                                   boolean enabled );

    StagingRule createStagingRule( String name, String typeId, Repository repository, Repository targetRepository );

    StagingRuleSet createStaingRuleSet( String id, String name );

    StagingRuleSet createStaingRuleSet( String id, String name, String description );
}
