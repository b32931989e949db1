/*
 * Holds one staging profile's settings as a plain JAXB-bound bean. Each private field has a public
 * getter annotated with @XmlElement and a setter that only assigns, so JAXB reads and writes the
 * XML through these pairs, and Java serialization can copy the object too. No method checks,
 * defaults or converts a value. Fields never set stay null, false or 0, and the list setters keep
 * the caller's list rather than a copy.
 */
package com.telralix.nexus.staging.api.dto;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "stagingProfile", namespace = "")
public class StagingProfileDTO
    implements Serializable
{

    /**
     * Email list for "dropped" notification
     */
    private String _dropNotifyEmails;

    /**
     * Email list for "promotion" notification
     */
    private String _promotionNotifyEmails;

    /**
     * Rule sets are named by plain strings; nothing here links them to StagingRuleSetDTO objects
     * or checks that they exist.
     */
    private List<String> _promoteRuleSets;

    /**
     * Free text: no allowed values are listed or checked in this class.
     */
    private String _mode;

    /**
     * Role list for "dropped" notification
     */
    private List<String> _dropNotifyRoles;

    private String _repositoryType;

    /**
     * Being a primitive, it reads false until set and is always written out, while String and list
     * fields are left out of the XML while null.
     */
    private boolean _inProgress;

    private String _repositoryTargetId;

    private String _repositoryTemplateId;

    private String _name;

    private boolean _promotionNotifyCreator;

    /**
     * Set and read separately from _stagingRepositoryIds; nothing keeps the two lists in step.
     */
    private List<String> _stagedRepositoryIds;

    private boolean _dropNotifyCreator;

    private List<String> _targetGroups;

    /**
     * Defaults to 0, and no range or uniqueness across profiles is enforced here.
     */
    private int _order;

    /**
     * Kept as a String rather than java.net.URI, so no URI syntax check happens on set or
     * unmarshal; _deployURI is held the same way.
     */
    private String _resourceURI;

    private List<String> _closeRuleSets;

    /**
     * Send email notification to the 'creator'.
     */
    private boolean _finishNotifyCreator;

    private String _deployURI;

    private boolean _autoStagingDisabled;

    private boolean _repositoriesSearchable;

    /**
     * The class defines no equals or hashCode, so two DTOs with the same id still compare as
     * different objects.
     */
    private String _id;

    /**
     * Role list for "promoted" notification
     */
    private List<String> _promotionNotifyRoles;

    /**
     * Role list for "finished" notification
     */
    private List<String> _finishNotifyRoles;

    private List<String> _stagingRepositoryIds;

    /**
     * A single repository id, whereas the promotion rule sets and notify roles are lists.
     */
    private String _promotionTargetRepository;

    /**
     * Email list for "finished" notification
     */
    private String _finishNotifyEmails;

    /**
     * JAXB needs this no-argument constructor to create the object before calling the setters
     * during unmarshalling; it sets nothing, so every field starts at its Java default.
     */
    public StagingProfileDTO()
    {
        super();
    }

    /**
     * JAXB binds this value through this getter and the setter below, and the annotation fixes the
     * element name and empty namespace whatever the methods are called.
     */
    @XmlElement(name = "dropNotifyEmails", namespace = "")
    public String getDropNotifyEmails()
    {
        return _dropNotifyEmails;
    }

    public void setDropNotifyEmails( String _dropNotifyEmails )
    {
        this._dropNotifyEmails = _dropNotifyEmails;
    }

    @XmlElement(name = "promotionNotifyEmails", namespace = "")
    public String getPromotionNotifyEmails()
    {
        return _promotionNotifyEmails;
    }

    public void setPromotionNotifyEmails( String _promotionNotifyEmails )
    {
        this._promotionNotifyEmails = _promotionNotifyEmails;
    }

    /**
     * Returns the stored list itself, so a caller who edits it changes this DTO; the result is
     * null until a list has been set.
     */
    @XmlElement(name = "promoteRuleSets", namespace = "")
    public List<String> getPromoteRuleSets()
    {
        return _promoteRuleSets;
    }

    /**
     * Stores the given reference, so later edits made through either the caller's variable or the
     * getter are shared.
     */
    public void setPromoteRuleSets( List<String> _promoteRuleSets )
    {
        this._promoteRuleSets = _promoteRuleSets;
    }

    @XmlElement(name = "mode", namespace = "")
    public String getMode()
    {
        return _mode;
    }

    public void setMode( String _mode )
    {
        this._mode = _mode;
    }

    @XmlElement(name = "dropNotifyRoles", namespace = "")
    public List<String> getDropNotifyRoles()
    {
        return _dropNotifyRoles;
    }

    public void setDropNotifyRoles( List<String> _dropNotifyRoles )
    {
        this._dropNotifyRoles = _dropNotifyRoles;
    }

    @XmlElement(name = "repositoryType", namespace = "")
    public String getRepositoryType()
    {
        return _repositoryType;
    }

    public void setRepositoryType( String _repositoryType )
    {
        this._repositoryType = _repositoryType;
    }

    /**
     * A boolean read through a get-prefixed method; JAXB still pairs it with setInProgress under
     * the property name inProgress.
     */
    @XmlElement(name = "inProgress", namespace = "")
    public boolean getInProgress()
    {
        return _inProgress;
    }

    public void setInProgress( boolean _inProgress )
    {
        this._inProgress = _inProgress;
    }

    @XmlElement(name = "repositoryTargetId", namespace = "")
    public String getRepositoryTargetId()
    {
        return _repositoryTargetId;
    }

    public void setRepositoryTargetId( String _repositoryTargetId )
    {
        this._repositoryTargetId = _repositoryTargetId;
    }

    @XmlElement(name = "repositoryTemplateId", namespace = "")
    public String getRepositoryTemplateId()
    {
        return _repositoryTemplateId;
    }

    public void setRepositoryTemplateId( String _repositoryTemplateId )
    {
        this._repositoryTemplateId = _repositoryTemplateId;
    }

    @XmlElement(name = "name", namespace = "")
    public String getName()
    {
        return _name;
    }

    public void setName( String _name )
    {
        this._name = _name;
    }

    @XmlElement(name = "promotionNotifyCreator", namespace = "")
    public boolean getPromotionNotifyCreator()
    {
        return _promotionNotifyCreator;
    }

    public void setPromotionNotifyCreator( boolean _promotionNotifyCreator )
    {
        this._promotionNotifyCreator = _promotionNotifyCreator;
    }

    @XmlElement(name = "stagedRepositoryIds", namespace = "")
    public List<String> getStagedRepositoryIds()
    {
        return _stagedRepositoryIds;
    }

    public void setStagedRepositoryIds( List<String> _stagedRepositoryIds )
    {
        this._stagedRepositoryIds = _stagedRepositoryIds;
    }

    @XmlElement(name = "dropNotifyCreator", namespace = "")
    public boolean getDropNotifyCreator()
    {
        return _dropNotifyCreator;
    }

    public void setDropNotifyCreator( boolean _dropNotifyCreator )
    {
        this._dropNotifyCreator = _dropNotifyCreator;
    }

    @XmlElement(name = "targetGroups", namespace = "")
    public List<String> getTargetGroups()
    {
        return _targetGroups;
    }

    public void setTargetGroups( List<String> _targetGroups )
    {
        this._targetGroups = _targetGroups;
    }

    /**
     * Returns 0 when never set, which looks the same as an explicit 0.
     */
    @XmlElement(name = "order", namespace = "")
    public int getOrder()
    {
        return _order;
    }

    public void setOrder( int _order )
    {
        this._order = _order;
    }

    @XmlElement(name = "resourceURI", namespace = "")
    public String getResourceURI()
    {
        return _resourceURI;
    }

    public void setResourceURI( String _resourceURI )
    {
        this._resourceURI = _resourceURI;
    }

    @XmlElement(name = "closeRuleSets", namespace = "")
    public List<String> getCloseRuleSets()
    {
        return _closeRuleSets;
    }

    public void setCloseRuleSets( List<String> _closeRuleSets )
    {
        this._closeRuleSets = _closeRuleSets;
    }

    @XmlElement(name = "finishNotifyCreator", namespace = "")
    public boolean getFinishNotifyCreator()
    {
        return _finishNotifyCreator;
    }

    public void setFinishNotifyCreator( boolean _finishNotifyCreator )
    {
        this._finishNotifyCreator = _finishNotifyCreator;
    }

    @XmlElement(name = "deployURI", namespace = "")
    public String getDeployURI()
    {
        return _deployURI;
    }

    public void setDeployURI( String _deployURI )
    {
        this._deployURI = _deployURI;
    }

    @XmlElement(name = "autoStagingDisabled", namespace = "")
    public boolean getAutoStagingDisabled()
    {
        return _autoStagingDisabled;
    }

    public void setAutoStagingDisabled( boolean _autoStagingDisabled )
    {
        this._autoStagingDisabled = _autoStagingDisabled;
    }

    @XmlElement(name = "repositoriesSearchable", namespace = "")
    public boolean getRepositoriesSearchable()
    {
        return _repositoriesSearchable;
    }

    public void setRepositoriesSearchable( boolean _repositoriesSearchable )
    {
        this._repositoriesSearchable = _repositoriesSearchable;
    }

    @XmlElement(name = "id", namespace = "")
    public String getId()
    {
        return _id;
    }

    public void setId( String _id )
    {
        this._id = _id;
    }

    @XmlElement(name = "promotionNotifyRoles", namespace = "")
    public List<String> getPromotionNotifyRoles()
    {
        return _promotionNotifyRoles;
    }

    public void setPromotionNotifyRoles( List<String> _promotionNotifyRoles )
    {
        this._promotionNotifyRoles = _promotionNotifyRoles;
    }

    @XmlElement(name = "finishNotifyRoles", namespace = "")
    public List<String> getFinishNotifyRoles()
    {
        return _finishNotifyRoles;
    }

    public void setFinishNotifyRoles( List<String> _finishNotifyRoles )
    {
        this._finishNotifyRoles = _finishNotifyRoles;
    }

    @XmlElement(name = "stagingRepositoryIds", namespace = "")
    public List<String> getStagingRepositoryIds()
    {
        return _stagingRepositoryIds;
    }

    public void setStagingRepositoryIds( List<String> _stagingRepositoryIds )
    {
        this._stagingRepositoryIds = _stagingRepositoryIds;
    }

    @XmlElement(name = "promotionTargetRepository", namespace = "")
    public String getPromotionTargetRepository()
    {
        return _promotionTargetRepository;
    }

    public void setPromotionTargetRepository( String _promotionTargetRepository )
    {
        this._promotionTargetRepository = _promotionTargetRepository;
    }

    /**
     * Marshalled as finishNotifyEmails. Like the other String fields, it is held as one string,
     * not split into a list, and is left out while null.
     */
    @XmlElement(name = "finishNotifyEmails", namespace = "")
    public String getFinishNotifyEmails()
    {
        return _finishNotifyEmails;
    }

    public void setFinishNotifyEmails( String _finishNotifyEmails )
    {
        this._finishNotifyEmails = _finishNotifyEmails;
    }
}
