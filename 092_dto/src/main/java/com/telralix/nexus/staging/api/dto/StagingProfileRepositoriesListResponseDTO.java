/*
 * Response listing staging repositories, written as a <data> wrapper around one
 * <stagingProfileRepository> element per repository.
 */
package com.telralix.nexus.staging.api.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element stagingRepositories: the staging repositories, written as <data> holding one
 * <stagingProfileRepository> each.
 */
@XmlType(name = "stagingProfileRepositoriesListResponseDTO", namespace = "")
@XmlRootElement(name = "stagingRepositories", namespace = "")
public class StagingProfileRepositoriesListResponseDTO
    implements Serializable
{

    private List<StagingProfileRepositoryDTO> data;

    @XmlElement(name = "stagingProfileRepository", namespace = "")
    @XmlElementWrapper(name = "data", namespace = "")
    public List<StagingProfileRepositoryDTO> getData()
    {
        return data;
    }

    public void setData( List<StagingProfileRepositoryDTO> data )
    {
        this.data = data;
    }

    /**
     * Creates the list lazily on first add, so without any add the data stays null. Items keep
     * their add order.
     */
    public void addData( StagingProfileRepositoryDTO value )
    {
        if ( data == null )
        {
            data = new ArrayList<StagingProfileRepositoryDTO>();
        }
        data.add( value );
    }

}
