/*
 * CRUD operations for staging rule sets, plus a listing of the rule types that rule sets can use.
 */
package com.telralix.nexus.staging;

import com.telralix.nexus.staging.persist.model.CStagingRuleSet;
import com.telralix.nexus.staging.rule.StagingRuleType;

import java.util.Collection;
import java.util.List;

public interface StagingRuleSetManager {
    // CRUD

    CStagingRuleSet createRuleSet(CStagingRuleSet ruleSet);

    CStagingRuleSet readRuleSet(String id);

    CStagingRuleSet updateRuleSet(CStagingRuleSet ruleSet);

    void deleteRuleSet(String id);

    List<CStagingRuleSet> listRuleSets();

    // other

    Collection<StagingRuleType> listRuleTypes();

}
