/*
 * Holds one staging profile's settings: identity, repository type, template and target,
 * notification settings for promotion, finish and drop, three lists of stage repositories,
 * conditions, close and promote rule-set IDs, and a mode. Every list field starts null and is
 * created empty by its getter on first access, so the add and remove methods always work on a real
 * list. clone() gives a copy with its own lists: string lists are copied and repository and
 * condition entries are cloned one by one. Setters store the caller's list as given, so later
 * changes to that list show up in the profile.
 */
package com.telralix.nexus.staging.persist.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CProfile
    implements Serializable, Cloneable
{

    private String id;

    private String name;

    /**
     * Starts true, as do the three notify-creator flags below; the remaining booleans start false.
     */
    private boolean repositoriesSearchable = true;

    private boolean promotionNotifyCreator = true;

    /**
     * Kept as a single string; nothing in this class splits or checks it.
     */
    private String promotionNotifyEmails;

    private List<String> promotionNotifyRoles;

    private boolean finishNotifyCreator = true;

    private String finishNotifyEmails;

    private List<String> finishNotifyRoles;

    private boolean dropNotifyCreator = true;

    private String dropNotifyEmails;

    private List<String> dropNotifyRoles;

    private String repositoryType;

    private String repositoryTemplateId;

    private String repositoryTargetId;

    private List<String> targetGroups;

    /**
     * These three lists and conditions hold objects that clone() copies element by element, unlike
     * the string lists, which only get a new list.
     */
    private List<CStageRepository> stagingRepositories;

    private List<CStageRepository> stagedRepositories;

    private List<CStageRepository> groupedRepositories;

    private List<CCondition> conditions;

    private List<String> closeRuleSets; // list of ruleset IDs

    private List<String> promoteRuleSets; // list of ruleset IDs

    private String promoteTargetRepository;

    private String mode;

    /**
     * A per-profile flag, separate from the autoStagingEnabled flag on Configuration; this class
     * does not combine the two.
     */
    private boolean autoStagingDisabled;

    @Override
    public CProfile clone()
    {
        try
        {
            // super.clone() makes a shallow copy: strings and booleans are shared, which is
            // harmless since they are immutable, but each list field still points at this
            // profile's list until it is replaced below.
            CProfile pc = (CProfile) super.clone();

            // A null list stays null in the copy rather than becoming empty, so the copy's getter
            // creates it lazily just as the source's would.
            if ( targetGroups != null )
            {
                // A new ArrayList with the same elements, so adding to or removing from the copy's
                // list leaves the source list unchanged.
                pc.targetGroups = new ArrayList<String>();

                pc.targetGroups.addAll( targetGroups );
            }

            if ( finishNotifyRoles != null )
            {
                pc.finishNotifyRoles = new ArrayList<String>();

                pc.finishNotifyRoles.addAll( finishNotifyRoles );
            }

            if ( promotionNotifyRoles != null )
            {
                pc.promotionNotifyRoles = new ArrayList<String>();

                pc.promotionNotifyRoles.addAll( promotionNotifyRoles );
            }

            if ( dropNotifyRoles != null )
            {
                pc.dropNotifyRoles = new ArrayList<String>();

                pc.dropNotifyRoles.addAll( dropNotifyRoles );
            }

            if ( stagingRepositories != null )
            {
                pc.stagingRepositories = new ArrayList<CStageRepository>();

                // Each repository entry goes through its own clone() instead of being shared by
                // reference; a null element throws NullPointerException here, which the catch
                // below turns into UnsupportedOperationException.
                for ( CStageRepository pr : stagingRepositories )
                {
                    pc.stagingRepositories.add( pr.clone() );
                }
            }

            if ( stagedRepositories != null )
            {
                pc.stagedRepositories = new ArrayList<CStageRepository>();

                for ( CStageRepository pr : stagedRepositories )
                {
                    pc.stagedRepositories.add( pr.clone() );
                }
            }

            if ( groupedRepositories != null )
            {
                pc.groupedRepositories = new ArrayList<CStageRepository>();

                for ( CStageRepository pr : groupedRepositories )
                {
                    pc.groupedRepositories.add( pr.clone() );
                }
            }

            if ( conditions != null )
            {
                pc.conditions = new ArrayList<CCondition>();

                // The loop variable is pc1 because pc already names the copy.
                for ( CCondition pc1 : conditions )
                {
                    pc.conditions.add( pc1.clone() );
                }
            }

            if ( closeRuleSets != null )
            {
                pc.closeRuleSets = new ArrayList<String>();

                pc.closeRuleSets.addAll( closeRuleSets );
            }

            if ( promoteRuleSets != null )
            {
                pc.promoteRuleSets = new ArrayList<String>();

                pc.promoteRuleSets.addAll( promoteRuleSets );
            }

            return pc;
        }
        catch ( Exception e )
        {
            // initCause returns Throwable, hence the cast back to RuntimeException so it can be
            // thrown without a throws clause.
            throw (RuntimeException) new UnsupportedOperationException( getClass().getName()
                + " does not support clone()" ).initCause( e );
        }
    }

    /**
     * Each add method goes through the lazy getter, so it works while the field is still null;
     * duplicates are appended, not rejected.
     */
    public void addCloseRuleSet( String crsId )
    {
        getCloseRuleSets().add( crsId );
    }

    public void addCondition( CCondition condition )
    {
        getConditions().add( condition );
    }

    public void addDropNotifyRole( String roleId )
    {
        getDropNotifyRoles().add( roleId );
    }

    public void addFinishNotifyRole( String roleId )
    {
        getFinishNotifyRoles().add( roleId );
    }

    public void addGroupedRepository( CStageRepository sr )
    {
        getGroupedRepositories().add( sr );
    }

    public void addPromoteRuleSet( String prsId )
    {
        getPromoteRuleSets().add( prsId );
    }

    public void addPromotionNotifyRole( String roleId )
    {
        getPromotionNotifyRoles().add( roleId );
    }

    public void addStagedRepository( CStageRepository sr )
    {
        getStagedRepositories().add( sr );
    }

    public void addStagingRepository( CStageRepository sr )
    {
        getStagingRepositories().add( sr );
    }

    public void addTargetGroup( String targetId )
    {
        getTargetGroups().add( targetId );
    }

    /**
     * Creates and stores an empty list on the first call and returns the live list, so callers can
     * add to it directly. Reading a profile therefore changes the field from null to empty, and a
     * later clone() then copies an empty list instead of keeping null.
     */
    public List<String> getCloseRuleSets()
    {
        if ( closeRuleSets == null )
        {
            closeRuleSets = new ArrayList<String>();
        }

        return closeRuleSets;
    }

    public List<CCondition> getConditions()
    {
        if ( conditions == null )
        {
            conditions = new ArrayList<CCondition>();
        }

        return conditions;
    }

    /**
     * The email and scalar getters return fields as stored, possibly null, with no lazy default
     * like the list getters.
     */
    public String getDropNotifyEmails()
    {
        return dropNotifyEmails;
    }

    public List<String> getDropNotifyRoles()
    {
        if ( dropNotifyRoles == null )
        {
            dropNotifyRoles = new ArrayList<String>();
        }

        return dropNotifyRoles;
    }

    public String getFinishNotifyEmails()
    {
        return finishNotifyEmails;
    }

    public List<String> getFinishNotifyRoles()
    {
        if ( finishNotifyRoles == null )
        {
            finishNotifyRoles = new ArrayList<String>();
        }

        return finishNotifyRoles;
    }

    public List<CStageRepository> getGroupedRepositories()
    {
        if ( groupedRepositories == null )
        {
            groupedRepositories = new ArrayList<CStageRepository>();
        }

        return groupedRepositories;
    }

    public String getId()
    {
        return id;
    }

    public String getMode()
    {
        return mode;
    }

    public String getName()
    {
        return name;
    }

    public List<String> getPromoteRuleSets()
    {
        if ( promoteRuleSets == null )
        {
            promoteRuleSets = new ArrayList<String>();
        }

        return promoteRuleSets;
    }

    public String getPromoteTargetRepository()
    {
        return promoteTargetRepository;
    }

    public String getPromotionNotifyEmails()
    {
        return promotionNotifyEmails;
    }

    public List<String> getPromotionNotifyRoles()
    {
        if ( promotionNotifyRoles == null )
        {
            promotionNotifyRoles = new ArrayList<String>();
        }

        return promotionNotifyRoles;
    }

    public String getRepositoryTargetId()
    {
        return repositoryTargetId;
    }

    public String getRepositoryTemplateId()
    {
        return repositoryTemplateId;
    }

    public String getRepositoryType()
    {
        return repositoryType;
    }

    public List<CStageRepository> getStagedRepositories()
    {
        if ( stagedRepositories == null )
        {
            stagedRepositories = new ArrayList<CStageRepository>();
        }

        return stagedRepositories;
    }

    public List<CStageRepository> getStagingRepositories()
    {
        if ( stagingRepositories == null )
        {
            stagingRepositories = new ArrayList<CStageRepository>();
        }

        return stagingRepositories;
    }

    public List<String> getTargetGroups()
    {
        if ( targetGroups == null )
        {
            targetGroups = new ArrayList<String>();
        }

        return targetGroups;
    }

    public boolean isAutoStagingDisabled()
    {
        return autoStagingDisabled;
    }

    public boolean isDropNotifyCreator()
    {
        return dropNotifyCreator;
    }

    public boolean isFinishNotifyCreator()
    {
        return finishNotifyCreator;
    }

    public boolean isPromotionNotifyCreator()
    {
        return promotionNotifyCreator;
    }

    public boolean isRepositoriesSearchable()
    {
        return this.repositoriesSearchable;
    }

    /**
     * Removes only the first equal element and ignores a missing one; on an untouched profile the
     * getter first creates an empty list, so the call leaves an empty list rather than null.
     */
    public void removeCloseRuleSet( String crsId )
    {
        getCloseRuleSets().remove( crsId );
    }

    public void removeCondition( CCondition condition )
    {
        getConditions().remove( condition );
    }

    public void removeDropNotifyRole( String roleId )
    {
        getDropNotifyRoles().remove( roleId );
    }

    public void removeFinishNotifyRole( String roleId )
    {
        getFinishNotifyRoles().remove( roleId );
    }

    public void removeGroupedRepository( CStageRepository sr )
    {
        getGroupedRepositories().remove( sr );
    }

    public void removePromoteRuleSet( String prsId )
    {
        getPromoteRuleSets().remove( prsId );
    }

    public void removePromotionNotifyRole( String roleId )
    {
        getPromotionNotifyRoles().remove( roleId );
    }

    public void removeStagedRepository( CStageRepository sr )
    {
        getStagedRepositories().remove( sr );
    }

    public void removeStagingRepository( CStageRepository sr )
    {
        getStagingRepositories().remove( sr );
    }

    public void removeTargetGroup( String targetId )
    {
        getTargetGroups().remove( targetId );
    }

    public void setAutoStagingDisabled( boolean autoStagingDisabled )
    {
        this.autoStagingDisabled = autoStagingDisabled;
    }

    /**
     * Stores the given list itself, not a copy; passing null resets the field so the next getter
     * call creates a fresh empty list.
     */
    public void setCloseRuleSets( List<String> closeRuleSets )
    {
        this.closeRuleSets = closeRuleSets;
    }

    public void setConditions( List<CCondition> conditions )
    {
        this.conditions = conditions;
    }

    public void setDropNotifyCreator( boolean dropNotifyCreator )
    {
        this.dropNotifyCreator = dropNotifyCreator;
    }

    public void setDropNotifyEmails( String dropRecepients )
    {
        this.dropNotifyEmails = dropRecepients;
    }

    public void setDropNotifyRoles( List<String> dropNotifyRoles )
    {
        this.dropNotifyRoles = dropNotifyRoles;
    }

    public void setFinishNotifyCreator( boolean finishNotifyCreator )
    {
        this.finishNotifyCreator = finishNotifyCreator;
    }

    public void setFinishNotifyEmails( String finishRecepients )
    {
        this.finishNotifyEmails = finishRecepients;
    }

    public void setFinishNotifyRoles( List<String> finishNotifyRoles )
    {
        this.finishNotifyRoles = finishNotifyRoles;
    }

    public void setGroupedRepositories( List<CStageRepository> groupedRepositories )
    {
        this.groupedRepositories = groupedRepositories;
    }

    public void setId( String id )
    {
        this.id = id;
    }

    public void setMode( String mode )
    {
        this.mode = mode;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public void setPromoteRuleSets( List<String> promoteRuleSets )
    {
        this.promoteRuleSets = promoteRuleSets;
    }

    public void setPromoteTargetRepository( String promoteTargetRepository )
    {
        this.promoteTargetRepository = promoteTargetRepository;
    }

    public void setPromotionNotifyCreator( boolean promotionNotifyCreator )
    {
        this.promotionNotifyCreator = promotionNotifyCreator;
    }

    public void setPromotionNotifyEmails( String promotionRecepients )
    {
        this.promotionNotifyEmails = promotionRecepients;
    }

    public void setPromotionNotifyRoles( List<String> promotionNotifyRoles )
    {
        this.promotionNotifyRoles = promotionNotifyRoles;
    }

    public void setRepositoriesSearchable( boolean repositoriesSearchable )
    {
        this.repositoriesSearchable = repositoriesSearchable;
    }

    public void setRepositoryTargetId( String repositoryTargetId )
    {
        this.repositoryTargetId = repositoryTargetId;
    }

    public void setRepositoryTemplateId( String repositoryTemplateId )
    {
        this.repositoryTemplateId = repositoryTemplateId;
    }

    public void setRepositoryType( String repositoryType )
    {
        this.repositoryType = repositoryType;
    }

    public void setStagedRepositories( List<CStageRepository> stagedRepositories )
    {
        this.stagedRepositories = stagedRepositories;
    }

    public void setStagingRepositories( List<CStageRepository> stagingRepositories )
    {
        this.stagingRepositories = stagingRepositories;
    }

    public void setTargetGroups( List<String> targetGroupIds )
    {
        this.targetGroups = targetGroupIds;
    }
}
