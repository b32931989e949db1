/*
 * Wraps one StagingProfileDTO as the data child of a profileRequest root element, so a whole
 * profile can be marshalled as a document. The data field stays null until setData is called.
 */
package com.telralix.nexus.staging.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "stagingProfileRequestDTO", namespace = "")
@XmlRootElement(name = "profileRequest", namespace = "")
public class StagingProfileRequestDTO implements Serializable
{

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
