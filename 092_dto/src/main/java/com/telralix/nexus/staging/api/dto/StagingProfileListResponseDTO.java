/*
 * Response listing staging profiles, written as a <data> wrapper around one <stagingProfile>
 * element per profile.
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
 * Root element stagingProfiles: the profiles, written as <data> holding one <stagingProfile> each.
 */
@XmlType(name = "stagingProfileListResponseDTO", namespace = "")
@XmlRootElement(name = "stagingProfiles", namespace = "")
public class StagingProfileListResponseDTO
    implements Serializable
{

    private List<StagingProfileDTO> data;

    @XmlElement(name = "stagingProfile", namespace = "")
    @XmlElementWrapper(name = "data", namespace = "")
    public List<StagingProfileDTO> getData()
    {
        return data;
    }

    public void setData( List<StagingProfileDTO> data )
    {
        this.data = data;
    }

    /**
     * Creates the list on first use, so a response that was never added to holds null, not an
     * empty list. Duplicates are kept.
     */
    public void addStagingProfile( StagingProfileDTO value )
    {
        if ( data == null )
        {
            data = new ArrayList<StagingProfileDTO>();
        }
        data.add( value );
    }

}
