/*
 * Holds three strings for a promote request: a target repository id, a staged repository id and a
 * description, each bound to an element of the same name. There are no checks or defaults, so
 * unset values read as null.
 */
package com.telralix.nexus.staging.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * In this document it is written as the data child of StagingPromoteRequestDTO.
 */
@XmlType(name = "stagingPromote", namespace = "")
public class StagingPromoteDTO
    implements Serializable
{

    private String targetRepositoryId;

    private String stagedRepositoryId;

    private String description;

    @XmlElement(name = "targetRepositoryId", namespace = "")
    public String getTargetRepositoryId()
    {
        return targetRepositoryId;
    }

    public void setTargetRepositoryId( String targetRepositoryId )
    {
        this.targetRepositoryId = targetRepositoryId;
    }

    @XmlElement(name = "stagedRepositoryId", namespace = "")
    public String getStagedRepositoryId()
    {
        return stagedRepositoryId;
    }

    public void setStagedRepositoryId( String stagedRepositoryId )
    {
        this.stagedRepositoryId = stagedRepositoryId;
    }

    @XmlElement(name = "description", namespace = "")
    public String getDescription()
    {
        return description;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

}
