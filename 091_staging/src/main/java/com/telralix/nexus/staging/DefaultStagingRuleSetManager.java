/*
 * Exposes staging rule-set CRUD by passing each call straight to StagingConfiguration, and lists
 * the supported rule types from StagingRuleFactory. The manager keeps no state of its own. Create
 * and update hand back the very object they were given once the configuration call returns, so any
 * change that call makes to it is visible to the caller.
 */
package com.telralix.nexus.staging;

import com.telralix.nexus.staging.persist.StagingConfiguration;
import com.telralix.nexus.staging.persist.model.CStagingRuleSet;
import com.telralix.nexus.staging.rule.StagingRuleFactory;
import com.telralix.nexus.staging.rule.StagingRuleType;

import java.util.Collection;
import java.util.List;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.codehaus.plexus.logging.AbstractLogEnabled;

@Component(role = StagingRuleSetManager.class)
public class DefaultStagingRuleSetManager extends AbstractLogEnabled implements StagingRuleSetManager {
    @Requirement
    private StagingConfiguration stagingConfiguration;

    @Requirement
    private StagingRuleFactory stagingRuleFactory;

    @Override
    public CStagingRuleSet createRuleSet(CStagingRuleSet ruleSet) {
        // Returns the argument itself rather than reading it back from the configuration; use
        // readRuleSet(id) to look the rule set up again.
        stagingConfiguration.createRuleSet(ruleSet);
        return ruleSet;
    }

    @Override
    public void deleteRuleSet(String id) {
        stagingConfiguration.deleteRuleSet(id);
    }

    @Override
    public List<CStagingRuleSet> listRuleSets() {
        return stagingConfiguration.listRuleSets();
    }

    @Override
    public Collection<StagingRuleType> listRuleTypes() {
        return stagingRuleFactory.getSupportedRuleTypes();
    }

    @Override
    public CStagingRuleSet readRuleSet(String id) {
        return stagingConfiguration.readRuleSet(id);
    }

    @Override
    public CStagingRuleSet updateRuleSet(CStagingRuleSet ruleSet) {
        stagingConfiguration.updateRuleSet(ruleSet);
        return ruleSet;
    }
}
