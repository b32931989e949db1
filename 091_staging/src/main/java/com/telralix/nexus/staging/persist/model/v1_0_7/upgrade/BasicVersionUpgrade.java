/*
 * Builds a fresh 1.0.7 object graph from a 1.0.6 one. upgradeConfiguration calls upgradeCProfile
 * for each profile. That method rebuilds conditions with upgradeCCondition and both repository
 * lists with upgradeCStageRepository, which reuses upgradeCCondition. Strings and flags pass
 * through setters, and string lists are appended into the new objects' own lists. The result keeps
 * list order and shares no lists or model objects with the input.
 */
package com.telralix.nexus.staging.persist.model.v1_0_7.upgrade;

/**
 * Copies a staging model of version 1.0.6 into version 1.0.7, field by field; the caller stamps
 * the new version.
 */
public class BasicVersionUpgrade
{
    public com.telralix.nexus.staging.persist.model.v1_0_7.Configuration upgradeConfiguration( com.telralix.nexus.staging.persist.model.v1_0_6.Configuration old )
    {
        com.telralix.nexus.staging.persist.model.v1_0_7.Configuration value = new com.telralix.nexus.staging.persist.model.v1_0_7.Configuration();
        // The old version string is copied unchanged, so the result still reports the 1.0.6 value
        // until it is replaced.
        value.setVersion( old.getVersion() );
        value.setAutoStagingEnabled( old.isAutoStagingEnabled() );
        // old.getProfiles() never returns null, so an input with no profiles yields an empty list;
        // a null entry would fail inside upgradeCProfile at its first getter call.
        for ( com.telralix.nexus.staging.persist.model.v1_0_6.CProfile item : old.getProfiles() )
        {
            value.getProfiles().add( upgradeCProfile( item ) );
        }
        // addAll fills the new Configuration's own list, so later edits to either list do not
        // reach the other.
        value.getProfileOrder().addAll( old.getProfileOrder() );
        return value;
    }

    public com.telralix.nexus.staging.persist.model.v1_0_7.CProfile upgradeCProfile( com.telralix.nexus.staging.persist.model.v1_0_6.CProfile old )
    {
        com.telralix.nexus.staging.persist.model.v1_0_7.CProfile value = new com.telralix.nexus.staging.persist.model.v1_0_7.CProfile();
        value.setId( old.getId() );
        value.setName( old.getName() );
        value.setRepositoryTargetId( old.getRepositoryTargetId() );
        value.setRepositoryTemplateId( old.getRepositoryTemplateId() );
        value.setRepositoryType( old.getRepositoryType() );
        value.getFinishNotifyRoles().addAll( old.getFinishNotifyRoles() );
        value.getPromotionNotifyRoles().addAll( old.getPromotionNotifyRoles() );
        value.setFinishNotifyEmails( old.getFinishNotifyEmails() );
        value.setPromotionNotifyEmails( old.getPromotionNotifyEmails() );
        value.setDropNotifyEmails( old.getDropNotifyEmails() );
        // The creator flags are copied explicitly; without these calls the new profile would keep
        // its default of true whatever the old value was.
        value.setFinishNotifyCreator( old.isFinishNotifyCreator() );
        value.setPromotionNotifyCreator( old.isPromotionNotifyCreator() );
        value.setDropNotifyCreator( old.isDropNotifyCreator() );
        value.getDropNotifyRoles().addAll( old.getDropNotifyRoles() );
        value.setPromoteTargetRepository( old.getPromoteTargetRepository() );
        value.getTargetGroups().addAll( old.getTargetGroups() );
        for ( com.telralix.nexus.staging.persist.model.v1_0_6.CCondition item : old.getConditions() )
        {
            value.getConditions().add( upgradeCCondition( item ) );
        }
        // Each repository list goes through upgradeCStageRepository separately, so an object
        // present in both old lists becomes two distinct new objects.
        for ( com.telralix.nexus.staging.persist.model.v1_0_6.CStageRepository item : old.getStagedRepositories() )
        {
            value.getStagedRepositories().add( upgradeCStageRepository( item ) );
        }
        for ( com.telralix.nexus.staging.persist.model.v1_0_6.CStageRepository item : old.getStagingRepositories() )
        {
            value.getStagingRepositories().add( upgradeCStageRepository( item ) );
        }
        return value;
    }

    public com.telralix.nexus.staging.persist.model.v1_0_7.CStageRepository upgradeCStageRepository( com.telralix.nexus.staging.persist.model.v1_0_6.CStageRepository old )
    {
        com.telralix.nexus.staging.persist.model.v1_0_7.CStageRepository value = new com.telralix.nexus.staging.persist.model.v1_0_7.CStageRepository();
        value.setId( old.getId() );
        value.setName( old.getName() );
        value.setDescription( old.getDescription() );
        value.setCreated( old.getCreated() );
        for ( com.telralix.nexus.staging.persist.model.v1_0_6.CCondition item : old.getConditions() )
        {
            value.getConditions().add( upgradeCCondition( item ) );
        }
        return value;
    }

    public com.telralix.nexus.staging.persist.model.v1_0_7.CCondition upgradeCCondition( com.telralix.nexus.staging.persist.model.v1_0_6.CCondition old )
    {
        com.telralix.nexus.staging.persist.model.v1_0_7.CCondition value = new com.telralix.nexus.staging.persist.model.v1_0_7.CCondition();
        value.setType( old.getType() );
        value.setValue( old.getValue() );
        return value;
    }
}
