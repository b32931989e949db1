/*
 * Carries the three strings of a promote request, namely target repository id, description and
 * staged repository id, as a JAXB bean of schema type stagingPromote; its accessors only read and
 * assign.
 */
package com.telralix.nexus.staging.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "stagingPromote", namespace = "")
public class StagingPromoteDTO
    implements Serializable
{

    /**
     * All three fields start null and none is marked required, so an incomplete request still
     * marshals, just without the missing elements.
     */
    private String _targetRepositoryId;

    private String _description;

    private String _stagedRepositoryId;

    public StagingPromoteDTO()
    {
        super();
    }

    @XmlElement(name = "targetRepositoryId", namespace = "")
    public String getTargetRepositoryId()
    {
        return _targetRepositoryId;
    }

    public void setTargetRepositoryId( String _targetRepositoryId )
    {
        this._targetRepositoryId = _targetRepositoryId;
    }

    @XmlElement(name = "description", namespace = "")
    public String getDescription()
    {
        return _description;
    }

    public void setDescription( String _description )
    {
        this._description = _description;
    }

    @XmlElement(name = "stagedRepositoryId", namespace = "")
    public String getStagedRepositoryId()
    {
        return _stagedRepositoryId;
    }

    public void setStagedRepositoryId( String _stagedRepositoryId )
    {
        this._stagedRepositoryId = _stagedRepositoryId;
    }
}
