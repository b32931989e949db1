/*
 * Wraps one StagingPromoteDTO as the data child of a promoteRequest root element. setData stores
 * the given object itself, and getData returns null until it is set.
 */
package com.telralix.nexus.staging.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "stagingPromoteRequestDTO", namespace = "")
@XmlRootElement(name = "promoteRequest", namespace = "")
public class StagingPromoteRequestDTO
    implements Serializable
{

    private StagingPromoteDTO data;

    @XmlElement(name = "data", namespace = "")
    public StagingPromoteDTO getData()
    {
        return data;
    }

    public void setData( StagingPromoteDTO data )
    {
        this.data = data;
    }

}
