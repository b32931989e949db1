/*
 * Wraps one StagingProfileDTO under a <data> element as the root of a single-profile response.
 */
package com.telralix.nexus.staging.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element stagingProfileResponse: one profile under <data>.
 */
@XmlType(name = "stagingProfileResponseDTO", namespace = "")
@XmlRootElement(name = "stagingProfileResponse", namespace = "")
public class StagingProfileResponseDTO
    implements Serializable
{

    /**
     * Null until set, in which case the root element has no <data> child.
     */
    private StagingProfileDTO data;

    @XmlElement(name = "data", namespace = "")
    public StagingProfileDTO getData()
    {
        return data;
    }

    public void setData( StagingProfileDTO data )
    {
        this.data = data;
    }

}
