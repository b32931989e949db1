/*
 * Wraps one StagingRuleSetDTO as the data child of a stagingRuleSetRequest root element, so its
 * rules and their properties are nested inside. The data field is null until setData is called.
 */
package com.telralix.nexus.staging.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "stagingRuleSetRequestDTO", namespace = "")
@XmlRootElement(name = "stagingRuleSetRequest", namespace = "")
public class StagingRuleSetRequestDTO
    implements Serializable
{

    private StagingRuleSetDTO data;

    @XmlElement(name = "data", namespace = "")
    public StagingRuleSetDTO getData()
    {
        return data;
    }

    public void setData( StagingRuleSetDTO data )
    {
        this.data = data;
    }

}
