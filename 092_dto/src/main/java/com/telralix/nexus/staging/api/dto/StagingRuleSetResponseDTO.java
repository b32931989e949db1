/*
 * Wraps one StagingRuleSetDTO under a <data> element as the root of a single rule set response.
 */
package com.telralix.nexus.staging.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element stagingRuleSetResponse: one rule set under <data>.
 */
@XmlType(name = "stagingRuleSetResponseDTO", namespace = "")
@XmlRootElement(name = "stagingRuleSetResponse", namespace = "")
public class StagingRuleSetResponseDTO
    implements Serializable
{

    /**
     * Null until set, in which case no <data> child is written.
     */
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
