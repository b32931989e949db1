package com.telralix.nexus.staging.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element promoteResponse: the outcome of a workflow step under <data>, for a start the id of the
 * new staging repository.
 */
@XmlType(name = "stagingPromoteResponseDTO", namespace = "")
@XmlRootElement(name = "promoteResponse", namespace = "")
public class StagingPromoteResponseDTO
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
