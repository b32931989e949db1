/*
 * Wraps one StagingActionDTO under a <data> element as the root of a staging action request.
 */
package com.telralix.nexus.staging.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element stagingActionRequest: one bulk action under <data>.
 */
@XmlType(name = "stagingActionRequestDTO", namespace = "")
@XmlRootElement(name = "stagingActionRequest", namespace = "")
public class StagingActionRequestDTO
    implements Serializable
{

    /**
     * Null until set, in which case no <data> element is written.
     */
    private StagingActionDTO data;

    @XmlElement(name = "data", namespace = "")
    public StagingActionDTO getData()
    {
        return data;
    }

    public void setData( StagingActionDTO data )
    {
        this.data = data;
    }

}
