/*
 * Response listing staging rule sets, written as a <data> wrapper around one <stagingRuleSet>
 * element per set.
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
 * Root element stagingRuleSets: the rule sets, written as <data> holding one <stagingRuleSet> each.
 */
@XmlType(name = "stagingRuleSetListResponseDTO", namespace = "")
@XmlRootElement(name = "stagingRuleSets", namespace = "")
public class StagingRuleSetListResponseDTO
    implements Serializable
{

    private List<StagingRuleSetDTO> data;

    @XmlElement(name = "stagingRuleSet", namespace = "")
    @XmlElementWrapper(name = "data", namespace = "")
    public List<StagingRuleSetDTO> getData()
    {
        return data;
    }

    public void setData( List<StagingRuleSetDTO> data )
    {
        this.data = data;
    }

    /**
     * The list is created on the first call; before that getData returns null.
     */
    public void addData( StagingRuleSetDTO value )
    {
        if ( data == null )
        {
            data = new ArrayList<StagingRuleSetDTO>();
        }
        data.add( value );
    }

}
