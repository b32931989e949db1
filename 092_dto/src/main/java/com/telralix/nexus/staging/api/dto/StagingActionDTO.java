/*
 * Request body for a bulk staging action: the ids of the staged repositories, a description, and a
 * profile group id. The ids are written as a <stagedRepositoryIds> wrapper around one
 * <stagedRepositoryId> each.
 */
package com.telralix.nexus.staging.api.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * A bulk action on staging repositories: their ids, the description to record, and for a promote the
 * id of the build promotion profile to promote into.
 */
@XmlType(name = "stagingActionDTO", namespace = "")
public class StagingActionDTO
    implements Serializable
{

    /**
     * Unlike the list beans here, this one has no add method, so it stays null until a whole list
     * is set.
     */
    private List<String> stagedRepositoryIds;

    private String description;

    private String stagingProfileGroup;

    @XmlElement(name = "stagedRepositoryId", namespace = "")
    @XmlElementWrapper(name = "stagedRepositoryIds", namespace = "")
    public List<String> getStagedRepositoryIds()
    {
        return stagedRepositoryIds;
    }

    /**
     * Keeps the given list as is rather than copying it.
     */
    public void setStagedRepositoryIds( List<String> stagedRepositoryIds )
    {
        this.stagedRepositoryIds = stagedRepositoryIds;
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

    /**
     * Held as plain text, and nothing here checks that it names an existing group.
     */
    @XmlElement(name = "stagingProfileGroup", namespace = "")
    public String getStagingProfileGroup()
    {
        return stagingProfileGroup;
    }

    public void setStagingProfileGroup( String stagingProfileGroup )
    {
        this.stagingProfileGroup = stagingProfileGroup;
    }

}
