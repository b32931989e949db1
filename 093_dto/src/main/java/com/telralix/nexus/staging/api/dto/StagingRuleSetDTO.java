/*
 * Groups named StagingRuleDTO objects into one rule set with an id, name, description and resource
 * URI, bound by JAXB as schema type stagingRuleSet. Accessors only read and assign, and fields
 * never set stay null.
 */
package com.telralix.nexus.staging.api.dto;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "stagingRuleSet", namespace = "")
public class StagingRuleSetDTO
    implements Serializable
{

    private List<StagingRuleDTO> _rules;

    private String _resourceURI;

    private String _id;

    private String _name;

    private String _description;

    public StagingRuleSetDTO()
    {
        super();
    }

    /**
     * The wrapper nests each rule as a stagingRule element inside one rules element, and each rule
     * then holds its own properties wrapper; for example, one rule with two properties gives
     * rules, stagingRule, properties and then two stagingRuleProperty elements.
     */
    @XmlElement(name = "stagingRule", namespace = "")
    @XmlElementWrapper(name = "rules", namespace = "")
    public List<StagingRuleDTO> getRules()
    {
        return _rules;
    }

    /**
     * The list is stored as given, without a copy and without any null or duplicate check.
     */
    public void setRules( List<StagingRuleDTO> _rules )
    {
        this._rules = _rules;
    }

    @XmlElement(name = "resourceURI", namespace = "")
    public String getResourceURI()
    {
        return _resourceURI;
    }

    public void setResourceURI( String _resourceURI )
    {
        this._resourceURI = _resourceURI;
    }

    /**
     * The bean only holds this id; nothing here checks its format or uniqueness against other rule
     * sets.
     */
    @XmlElement(name = "id", namespace = "")
    public String getId()
    {
        return _id;
    }

    public void setId( String _id )
    {
        this._id = _id;
    }

    @XmlElement(name = "name", namespace = "")
    public String getName()
    {
        return _name;
    }

    public void setName( String _name )
    {
        this._name = _name;
    }

    @XmlElement(name = "description", namespace = "")
    public String getDescription()
    {
        return _description;
    }

    public void setDescription( String _description )
    {
        this._description = _description;
    }
}
