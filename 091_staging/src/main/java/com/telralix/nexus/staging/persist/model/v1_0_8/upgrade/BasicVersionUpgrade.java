/*
 * Repeats the previous upgrade one step later. upgradeConfiguration calls upgradeCProfile for each
 * profile. That method rebuilds conditions with upgradeCCondition and both repository lists with
 * upgradeCStageRepository, which rebuilds its own conditions the same way. Strings and flags pass
 * through setters, string lists are appended into the new objects' own lists, and list order is
 * kept, so the output shares no lists or model objects with the input.
 */
package com.telralix.nexus.staging.persist.model.v1_0_8.upgrade;

/**
 * Copies a staging model of version 1.0.7 into the current model (1.0.8), field by field. Fields new
 * in 1.0.8 keep their defaults: no rule sets, no grouped repositories.
 */
public class BasicVersionUpgrade
{
    public com.telralix.nexus.staging.persist.model.Configuration upgradeConfiguration( com.telralix.nexus.staging.persist.model.v1_0_7.Configuration old )
    {
        com.telralix.nexus.staging.persist.model.Configuration value = new com.telralix.nexus.staging.persist.model.Configuration();
        // Carries the 1.0.7 version string over unchanged; the result reports that value until the
        // caller replaces it.
        value.setVersion( old.getVersion() );
        value.setAutoStagingEnabled( old.isAutoStagingEnabled() );
        // The source getters never return null, so an empty 1.0.7 profile list gives an empty
        // result list, and a null entry fails in upgradeCProfile.
        for ( com.telralix.nexus.staging.persist.model.v1_0_7.CProfile item : old.getProfiles() )
        {
            value.getProfiles().add( upgradeCProfile( item ) );
        }
        value.getProfileOrder().addAll( old.getProfileOrder() );
        return value;
    }

    public com.telralix.nexus.staging.persist.model.CProfile upgradeCProfile( com.telralix.nexus.staging.persist.model.v1_0_7.CProfile old )
    {
        com.telralix.nexus.staging.persist.model.CProfile value = new com.telralix.nexus.staging.persist.model.CProfile();
        value.setId( old.getId() );
        value.setName( old.getName() );
        value.setRepositoryTargetId( old.getRepositoryTargetId() );
        value.setRepositoryTemplateId( old.getRepositoryTemplateId() );
        value.setRepositoryType( old.getRepositoryType() );
        // Each addAll copies the entries in order into the list the new profile's getter has just
        // created.
        value.getFinishNotifyRoles().addAll( old.getFinishNotifyRoles() );
        value.getPromotionNotifyRoles().addAll( old.getPromotionNotifyRoles() );
        value.setFinishNotifyEmails( old.getFinishNotifyEmails() );
        value.setPromotionNotifyEmails( old.getPromotionNotifyEmails() );
        value.setDropNotifyEmails( old.getDropNotifyEmails() );
        // The flags must be set from the source, otherwise the new profile keeps its true defaults
        // whatever the 1.0.7 profile held.
        value.setFinishNotifyCreator( old.isFinishNotifyCreator() );
        value.setPromotionNotifyCreator( old.isPromotionNotifyCreator() );
        value.setDropNotifyCreator( old.isDropNotifyCreator() );
        value.getDropNotifyRoles().addAll( old.getDropNotifyRoles() );
        value.setPromoteTargetRepository( old.getPromoteTargetRepository() );
        value.getTargetGroups().addAll( old.getTargetGroups() );
        for ( com.telralix.nexus.staging.persist.model.v1_0_7.CCondition item : old.getConditions() )
        {
            value.getConditions().add( upgradeCCondition( item ) );
        }
        // Staged and staging lists are converted separately, so a repository found in both becomes
        // two separate new objects.
        for ( com.telralix.nexus.staging.persist.model.v1_0_7.CStageRepository item : old.getStagedRepositories() )
        {
            value.getStagedRepositories().add( upgradeCStageRepository( item ) );
        }
        for ( com.telralix.nexus.staging.persist.model.v1_0_7.CStageRepository item : old.getStagingRepositories() )
        {
            value.getStagingRepositories().add( upgradeCStageRepository( item ) );
        }
        return value;
    }

    public com.telralix.nexus.staging.persist.model.CStageRepository upgradeCStageRepository( com.telralix.nexus.staging.persist.model.v1_0_7.CStageRepository old )
    {
        com.telralix.nexus.staging.persist.model.CStageRepository value = new com.telralix.nexus.staging.persist.model.CStageRepository();
        value.setId( old.getId() );
        value.setName( old.getName() );
        value.setDescription( old.getDescription() );
        value.setCreated( old.getCreated() );
        for ( com.telralix.nexus.staging.persist.model.v1_0_7.CCondition item : old.getConditions() )
        {
            value.getConditions().add( upgradeCCondition( item ) );
        }
        return value;
    }

    /**
     * Produces a new condition on every call, even for one reached from both a profile and a
     * repository.
     */
    public com.telralix.nexus.staging.persist.model.CCondition upgradeCCondition( com.telralix.nexus.staging.persist.model.v1_0_7.CCondition old )
    {
        com.telralix.nexus.staging.persist.model.CCondition value = new com.telralix.nexus.staging.persist.model.CCondition();
        value.setType( old.getType() );
        value.setValue( old.getValue() );
        return value;
    }
}
