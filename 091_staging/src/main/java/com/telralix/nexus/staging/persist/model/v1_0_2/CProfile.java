/*
 * Holds one staging profile: seven string settings and six lists, which are finish-notify roles,
 * promotion-notify roles, target groups, conditions, staged repositories and staging repositories.
 * Each list field is null until its getter first runs. The getter then stores a new empty
 * ArrayList and returns that same list on every later call. Each add method calls the matching
 * getter, so it works on a new object. Setters keep the caller's reference without copying, so
 * both sides share the list, and a null set here is replaced by an empty list at the next get.
 */
package com.telralix.nexus.staging.persist.model.v1_0_2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Staging profile of model version 1.0.2.
 */
public class CProfile
    implements Serializable
{

    private String id;

    private String name;

    private String repositoryTargetId;

    private String repositoryTemplateId;

    private String repositoryType;

    private String templateId;

    private String templateName;

    private List<String> finishNotifyRoles;

    private List<String> promotionNotifyRoles;

    private List<String> targetGroups;

    private List<CCondition> conditions;

    private List<CStageRepository> stagedRepositories;

    private List<CStageRepository> stagingRepositories;

    public String getId()
    {
        return id;
    }

    public void setId( String id )
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public String getRepositoryTargetId()
    {
        return repositoryTargetId;
    }

    public void setRepositoryTargetId( String repositoryTargetId )
    {
        this.repositoryTargetId = repositoryTargetId;
    }

    public String getRepositoryTemplateId()
    {
        return repositoryTemplateId;
    }

    public void setRepositoryTemplateId( String repositoryTemplateId )
    {
        this.repositoryTemplateId = repositoryTemplateId;
    }

    public String getRepositoryType()
    {
        return repositoryType;
    }

    public void setRepositoryType( String repositoryType )
    {
        this.repositoryType = repositoryType;
    }

    public String getTemplateId()
    {
        return templateId;
    }

    public void setTemplateId( String templateId )
    {
        this.templateId = templateId;
    }

    public String getTemplateName()
    {
        return templateName;
    }

    public void setTemplateName( String templateName )
    {
        this.templateName = templateName;
    }

    public List<String> getFinishNotifyRoles()
    {
        // Lazily creates the role list, so a profile with no finish-notify roles returns an empty
        // list instead of null.
        if ( finishNotifyRoles == null )
        {
            finishNotifyRoles = new ArrayList<String>();
        }

        return finishNotifyRoles;
    }

    public void addFinishNotifyRole( String value )
    {
        // Adds through the getter so the list exists before the add, even on a freshly built
        // profile.
        getFinishNotifyRoles().add( value );
    }

    public void setFinishNotifyRoles( List<String> finishNotifyRoles )
    {
        // Stores the given reference unchanged; a null is allowed and turns into a new empty list
        // on the next getFinishNotifyRoles call.
        this.finishNotifyRoles = finishNotifyRoles;
    }

    public List<String> getPromotionNotifyRoles()
    {
        // Uses the same lazy creation as the finish-notify roles but keeps a separate list, so
        // roles added here do not appear there.
        if ( promotionNotifyRoles == null )
        {
            promotionNotifyRoles = new ArrayList<String>();
        }

        return promotionNotifyRoles;
    }

    public void addPromotionNotifyRole( String value )
    {
        getPromotionNotifyRoles().add( value );
    }

    public void setPromotionNotifyRoles( List<String> promotionNotifyRoles )
    {
        this.promotionNotifyRoles = promotionNotifyRoles;
    }

    public List<String> getTargetGroups()
    {
        // Returns an empty list for a profile read without target groups, and keeps that list in
        // the field so later adds accumulate in it.
        if ( targetGroups == null )
        {
            targetGroups = new ArrayList<String>();
        }

        return targetGroups;
    }

    public void addTargetGroup( String value )
    {
        getTargetGroups().add( value );
    }

    public void setTargetGroups( List<String> targetGroups )
    {
        this.targetGroups = targetGroups;
    }

    public List<CCondition> getConditions()
    {
        if ( conditions == null )
        {
            conditions = new ArrayList<CCondition>();
        }

        return conditions;
    }

    public void addCondition( CCondition value )
    {
        getConditions().add( value );
    }

    public void setConditions( List<CCondition> conditions )
    {
        this.conditions = conditions;
    }

    public List<CStageRepository> getStagedRepositories()
    {
        // Staged and staging repositories are two independent lists of the same element type;
        // nothing here moves an entry from one to the other.
        if ( stagedRepositories == null )
        {
            stagedRepositories = new ArrayList<CStageRepository>();
        }

        return stagedRepositories;
    }

    public void addStagedRepository( CStageRepository value )
    {
        getStagedRepositories().add( value );
    }

    public void setStagedRepositories( List<CStageRepository> stagedRepositories )
    {
        this.stagedRepositories = stagedRepositories;
    }

    public List<CStageRepository> getStagingRepositories()
    {
        if ( stagingRepositories == null )
        {
            stagingRepositories = new ArrayList<CStageRepository>();
        }

        return stagingRepositories;
    }

    public void addStagingRepository( CStageRepository value )
    {
        getStagingRepositories().add( value );
    }

    public void setStagingRepositories( List<CStageRepository> stagingRepositories )
    {
        this.stagingRepositories = stagingRepositories;
    }
}
