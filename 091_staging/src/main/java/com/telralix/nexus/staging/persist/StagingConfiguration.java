/*
 * Declares the storage operations for staging profiles, the ordered list of profile IDs, rule sets
 * and a global auto-staging switch, all in terms of the model types CProfile and CStagingRuleSet.
 * Profile create and update and the two order-changing calls may throw
 * InvalidConfigurationException, while rule-set calls and removals declare no checked exception.
 */
package com.telralix.nexus.staging.persist;

import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStagingRuleSet;

import java.util.List;

import org.sonatype.configuration.validation.InvalidConfigurationException;

public interface StagingConfiguration
{
    List<CProfile> listProfiles();
    CProfile readProfile( String profileId );
    void updateProfile( CProfile profile )
        throws InvalidConfigurationException;
    void createProfile( CProfile profile )
        throws InvalidConfigurationException;
    void deleteProfile( String profileId );

    void setProfileOrder( List<String> profileIds )
        throws InvalidConfigurationException;
    void addProfileOrder( String profileId )
        throws InvalidConfigurationException;
    void removeProfileOrder( String profileId );
    List<String> listProfileOrder();

    void createRuleSet( CStagingRuleSet ruleSet );
    CStagingRuleSet readRuleSet( String ruleSetId );
    void updateRuleSet( CStagingRuleSet ruleSet );
    void deleteRuleSet( String ruleSetId );
    List<CStagingRuleSet> listRuleSets();

    /**
     * Yields a StagingValidationContext, the same type the validator interface takes when it
     * checks one profile or a profile order.
     */
    StagingValidationContext initializeContext();

    void setAutoStagingEnabled( boolean enabled );
    boolean isAutoStagingEnabled();
    
    void clearCache();
}
