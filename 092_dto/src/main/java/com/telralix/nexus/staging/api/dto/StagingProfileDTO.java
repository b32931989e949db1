/*
 * Carries one staging profile's settings as a JAXB-bound bean, with one getter per property bound
 * to an XML element of the same name, plus a plain setter. Scalar getters return the stored value
 * as is, so an unset string reads as null, a boolean as false and order as zero. The eight list
 * properties are created lazily by their getters. Each add method appends through the matching
 * getter, so it works on a brand-new object. Every boolean except inProgress can also be read
 * through an isX method that returns the same field as its getX.
 */
package com.telralix.nexus.staging.api.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "stagingProfile", namespace = "")
public class StagingProfileDTO implements Serializable
{

    /**
     * This is a primitive boolean, so a fresh object holds false. The value is always marshalled,
     * which means false still appears as an element and is not left out; the other boolean fields
     * behave the same way.
     */
    private boolean finishNotifyCreator;

    private String name;

    private String repositoryTemplateId;

    private boolean promotionNotifyCreator;

    private boolean autoStagingDisabled;

    /**
     * List fields start as null; the getter creates an empty list on first access, so callers can
     * iterate without a null check.
     */
    private List<String> dropNotifyRoles;

    private List<String> stagingRepositoryIds;

    /**
     * This is held as a single String, not a list like dropNotifyRoles. Nothing here splits or
     * checks it, so its format is whatever the caller stores.
     */
    private String dropNotifyEmails;

    private boolean repositoriesSearchable;

    private List<String> closeRuleSets;

    private String repositoryType;

    private String finishNotifyEmails;

    private String deployURI;

    private List<String> stagedRepositoryIds;

    private List<String> promotionNotifyRoles;

    private String promotionNotifyEmails;

    private List<String> targetGroups;

    private List<String> promoteRuleSets;

    private List<String> finishNotifyRoles;

    private String mode;

    private String resourceURI;

    /**
     * This is a primitive int, so an unset order is 0 and is still written as <order>0</order>.
     * Nothing limits its range or checks it against other profiles.
     */
    private int order;

    private String id;

    private String promotionTargetRepository;

    private boolean dropNotifyCreator;

    private String repositoryTargetId;

    private boolean inProgress;

    @XmlElement(name = "finishNotifyCreator", namespace = "")
    public boolean getFinishNotifyCreator()
    {
        return finishNotifyCreator;
    }

    public void setFinishNotifyCreator( boolean finishNotifyCreator )
    {
        this.finishNotifyCreator = finishNotifyCreator;
    }

    @XmlElement(name = "name", namespace = "")
    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    @XmlElement(name = "repositoryTemplateId", namespace = "")
    public String getRepositoryTemplateId()
    {
        return repositoryTemplateId;
    }

    public void setRepositoryTemplateId( String repositoryTemplateId )
    {
        this.repositoryTemplateId = repositoryTemplateId;
    }

    @XmlElement(name = "promotionNotifyCreator", namespace = "")
    public boolean getPromotionNotifyCreator()
    {
        return promotionNotifyCreator;
    }

    public void setPromotionNotifyCreator( boolean promotionNotifyCreator )
    {
        this.promotionNotifyCreator = promotionNotifyCreator;
    }

    @XmlElement(name = "autoStagingDisabled", namespace = "")
    public boolean getAutoStagingDisabled()
    {
        return autoStagingDisabled;
    }

    public void setAutoStagingDisabled( boolean autoStagingDisabled )
    {
        this.autoStagingDisabled = autoStagingDisabled;
    }

    /**
     * There is no wrapper element, so each entry becomes its own element. For ["a","b"] the output
     * is <dropNotifyRoles>a</dropNotifyRoles><dropNotifyRoles>b</dropNotifyRoles>, and an empty
     * list writes nothing.
     */
    @XmlElement(name = "dropNotifyRoles", namespace = "")
    public List<String> getDropNotifyRoles()
    {
        // The list is created only when the field is null, so repeated calls return the same
        // instance and items added through the returned list stay on this object.
        if ( dropNotifyRoles == null )
        {
            dropNotifyRoles = new ArrayList<String>();
        }
        return dropNotifyRoles;
    }

    /**
     * This stores the caller's list itself, so later changes to that list show through this
     * object. Passing null clears the field, and the next getDropNotifyRoles call starts a new
     * empty list.
     */
    public void setDropNotifyRoles( List<String> dropNotifyRoles )
    {
        this.dropNotifyRoles = dropNotifyRoles;
    }

    @XmlElement(name = "stagingRepositoryIds", namespace = "")
    public List<String> getStagingRepositoryIds()
    {
        if ( stagingRepositoryIds == null )
        {
            stagingRepositoryIds = new ArrayList<String>();
        }
        return stagingRepositoryIds;
    }

    public void setStagingRepositoryIds( List<String> stagingRepositoryIds )
    {
        this.stagingRepositoryIds = stagingRepositoryIds;
    }

    @XmlElement(name = "dropNotifyEmails", namespace = "")
    public String getDropNotifyEmails()
    {
        return dropNotifyEmails;
    }

    public void setDropNotifyEmails( String dropNotifyEmails )
    {
        this.dropNotifyEmails = dropNotifyEmails;
    }

    @XmlElement(name = "repositoriesSearchable", namespace = "")
    public boolean getRepositoriesSearchable()
    {
        return repositoriesSearchable;
    }

    public void setRepositoriesSearchable( boolean repositoriesSearchable )
    {
        this.repositoriesSearchable = repositoriesSearchable;
    }

    @XmlElement(name = "closeRuleSets", namespace = "")
    public List<String> getCloseRuleSets()
    {
        if ( closeRuleSets == null )
        {
            closeRuleSets = new ArrayList<String>();
        }
        return closeRuleSets;
    }

    public void setCloseRuleSets( List<String> closeRuleSets )
    {
        this.closeRuleSets = closeRuleSets;
    }

    @XmlElement(name = "repositoryType", namespace = "")
    public String getRepositoryType()
    {
        return repositoryType;
    }

    public void setRepositoryType( String repositoryType )
    {
        this.repositoryType = repositoryType;
    }

    @XmlElement(name = "finishNotifyEmails", namespace = "")
    public String getFinishNotifyEmails()
    {
        return finishNotifyEmails;
    }

    public void setFinishNotifyEmails( String finishNotifyEmails )
    {
        this.finishNotifyEmails = finishNotifyEmails;
    }

    @XmlElement(name = "deployURI", namespace = "")
    public String getDeployURI()
    {
        return deployURI;
    }

    public void setDeployURI( String deployURI )
    {
        this.deployURI = deployURI;
    }

    /**
     * This uses the same lazy pattern as getStagingRepositoryIds but keeps a separate list. The
     * two are written under different elements, stagedRepositoryIds and stagingRepositoryIds, so
     * they must not be mixed up.
     */
    @XmlElement(name = "stagedRepositoryIds", namespace = "")
    public List<String> getStagedRepositoryIds()
    {
        if ( stagedRepositoryIds == null )
        {
            stagedRepositoryIds = new ArrayList<String>();
        }
        return stagedRepositoryIds;
    }

    public void setStagedRepositoryIds( List<String> stagedRepositoryIds )
    {
        this.stagedRepositoryIds = stagedRepositoryIds;
    }

    @XmlElement(name = "promotionNotifyRoles", namespace = "")
    public List<String> getPromotionNotifyRoles()
    {
        if ( promotionNotifyRoles == null )
        {
            promotionNotifyRoles = new ArrayList<String>();
        }
        return promotionNotifyRoles;
    }

    public void setPromotionNotifyRoles( List<String> promotionNotifyRoles )
    {
        this.promotionNotifyRoles = promotionNotifyRoles;
    }

    @XmlElement(name = "promotionNotifyEmails", namespace = "")
    public String getPromotionNotifyEmails()
    {
        return promotionNotifyEmails;
    }

    public void setPromotionNotifyEmails( String promotionNotifyEmails )
    {
        this.promotionNotifyEmails = promotionNotifyEmails;
    }

    @XmlElement(name = "targetGroups", namespace = "")
    public List<String> getTargetGroups()
    {
        if ( targetGroups == null )
        {
            targetGroups = new ArrayList<String>();
        }
        return targetGroups;
    }

    public void setTargetGroups( List<String> targetGroups )
    {
        this.targetGroups = targetGroups;
    }

    @XmlElement(name = "promoteRuleSets", namespace = "")
    public List<String> getPromoteRuleSets()
    {
        if ( promoteRuleSets == null )
        {
            promoteRuleSets = new ArrayList<String>();
        }
        return promoteRuleSets;
    }

    public void setPromoteRuleSets( List<String> promoteRuleSets )
    {
        this.promoteRuleSets = promoteRuleSets;
    }

    @XmlElement(name = "finishNotifyRoles", namespace = "")
    public List<String> getFinishNotifyRoles()
    {
        if ( finishNotifyRoles == null )
        {
            finishNotifyRoles = new ArrayList<String>();
        }
        return finishNotifyRoles;
    }

    public void setFinishNotifyRoles( List<String> finishNotifyRoles )
    {
        this.finishNotifyRoles = finishNotifyRoles;
    }

    @XmlElement(name = "mode", namespace = "")
    public String getMode()
    {
        return mode;
    }

    public void setMode( String mode )
    {
        this.mode = mode;
    }

    @XmlElement(name = "resourceURI", namespace = "")
    public String getResourceURI()
    {
        return resourceURI;
    }

    public void setResourceURI( String resourceURI )
    {
        this.resourceURI = resourceURI;
    }

    @XmlElement(name = "order", namespace = "")
    public int getOrder()
    {
        return order;
    }

    public void setOrder( int order )
    {
        this.order = order;
    }

    @XmlElement(name = "id", namespace = "")
    public String getId()
    {
        return id;
    }

    public void setId( String id )
    {
        this.id = id;
    }

    @XmlElement(name = "promotionTargetRepository", namespace = "")
    public String getPromotionTargetRepository()
    {
        return promotionTargetRepository;
    }

    public void setPromotionTargetRepository( String promotionTargetRepository )
    {
        this.promotionTargetRepository = promotionTargetRepository;
    }

    @XmlElement(name = "dropNotifyCreator", namespace = "")
    public boolean getDropNotifyCreator()
    {
        return dropNotifyCreator;
    }

    public void setDropNotifyCreator( boolean dropNotifyCreator )
    {
        this.dropNotifyCreator = dropNotifyCreator;
    }

    @XmlElement(name = "repositoryTargetId", namespace = "")
    public String getRepositoryTargetId()
    {
        return repositoryTargetId;
    }

    public void setRepositoryTargetId( String repositoryTargetId )
    {
        this.repositoryTargetId = repositoryTargetId;
    }

    @XmlElement(name = "inProgress", namespace = "")
    public boolean getInProgress()
    {
        return inProgress;
    }

    public void setInProgress( boolean inProgress )
    {
        this.inProgress = inProgress;
    }

    /**
     * This goes through getStagingRepositoryIds rather than the field, so the list exists before
     * the append. A list handed to the setter is appended to in place, and if that list does not
     * support add, an UnsupportedOperationException is thrown here.
     */
    public void addStagingRepositoryId( String value )
    {
        getStagingRepositoryIds().add( value );
    }

    public void addStagedRepositoryId( String value )
    {
        getStagedRepositoryIds().add( value );
    }

    public void addTargetGroup( String value )
    {
        getTargetGroups().add( value );
    }

    public void addFinishNotifyRole( String value )
    {
        getFinishNotifyRoles().add( value );
    }

    public void addPromotionNotifyRole( String value )
    {
        getPromotionNotifyRoles().add( value );
    }

    public void addDropNotifyRole( String value )
    {
        getDropNotifyRoles().add( value );
    }

    public void addCloseRuleSet( String value )
    {
        getCloseRuleSets().add( value );
    }

    public void addPromoteRuleSet( String value )
    {
        getPromoteRuleSets().add( value );
    }

    /**
     * This returns the same field as getAutoStagingDisabled. Both names read one value, so there
     * is no second copy to keep in step.
     */
    public boolean isAutoStagingDisabled()
    {
        return autoStagingDisabled;
    }

    public boolean isRepositoriesSearchable()
    {
        return repositoriesSearchable;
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

}
