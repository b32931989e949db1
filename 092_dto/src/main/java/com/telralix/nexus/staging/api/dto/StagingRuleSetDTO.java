/*
 * Groups rules under an id, name, description and resource URI, bound to the stagingRuleSet type.
 * The rules are StagingRuleDTO objects held in a list that the getter creates on first use.
 * addRule appends through that getter, so it works on a new object, while setRules replaces the
 * whole list.
 */
package com.telralix.nexus.staging.api.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "stagingRuleSet", namespace = "")
public class StagingRuleSetDTO
    implements Serializable
{

    private String id;

    private String name;

    private String description;

    private String resourceURI;

    private List<StagingRuleDTO> rules;

    @XmlElement(name = "id", namespace = "")
    public String getId()
    {
        return id;
    }

    public void setId( String id )
    {
        this.id = id;
    }

    @XmlElement(name = "name", namespace = "")
    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    @XmlElement(name = "description", namespace = "")
    public String getDescription()
    {
        return description;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

    @XmlElement(name = "resourceURI", namespace = "")
    public String getResourceURI()
    {
        return resourceURI;
    }

    public void setResourceURI( String resourceURI )
    {
        this.resourceURI = resourceURI;
    }

    /**
     * Rules are written as <rules> holding one <stagingRule> per entry, in list order. The getter
     * starts an empty list when there is none. The list is shared with the caller, not copied.
     */
    @XmlElement(name = "stagingRule", namespace = "")
    @XmlElementWrapper(name = "rules", namespace = "")
    public List<StagingRuleDTO> getRules()
    {
        if ( rules == null )
        {
            rules = new ArrayList<StagingRuleDTO>();
        }
        return rules;
    }

    /**
     * This stores the list by reference. After setRules(null), getRules returns a new empty list,
     * so a set with no rules still writes an empty <rules> wrapper.
     */
    public void setRules( List<StagingRuleDTO> rules )
    {
        this.rules = rules;
    }

    /**
     * ArrayList accepts null, so a null value is stored as a list entry rather than rejected.
     */
    public void addRule( StagingRuleDTO value )
    {
        getRules().add( value );
    }

}
