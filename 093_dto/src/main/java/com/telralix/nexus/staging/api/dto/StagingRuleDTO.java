/*
 * Describes one staging rule as a JAXB bean of schema type stagingRule: a type id and type name, a
 * name, an enabled flag, a resource URI and a list of StagingRulePropertyDTO entries. Accessors
 * only read and assign, and StagingRuleSetDTO nests these objects in its rules list.
 */
package com.telralix.nexus.staging.api.dto;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "stagingRule", namespace = "")
public class StagingRuleDTO
    implements Serializable
{

    /**
     * Kept separately from _typeName; nothing here checks that the two match.
     */
    private String _typeId;

    private String _resourceURI;

    private List<StagingRulePropertyDTO> _properties;

    /**
     * Being a primitive, it is false until set, so a rule built without calling setEnabled reads
     * as disabled.
     */
    private boolean _enabled;

    private String _name;

    private String _typeName;

    public StagingRuleDTO()
    {
        super();
    }

    @XmlElement(name = "typeId", namespace = "")
    public String getTypeId()
    {
        return _typeId;
    }

    public void setTypeId( String _typeId )
    {
        this._typeId = _typeId;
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

    @XmlElement(name = "stagingRuleProperty", namespace = "")
    @XmlElementWrapper(name = "properties", namespace = "")
    public List<StagingRulePropertyDTO> getProperties()
    {
        return _properties;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show in this rule.
     */
    public void setProperties( List<StagingRulePropertyDTO> _properties )
    {
        this._properties = _properties;
    }

    @XmlElement(name = "enabled", namespace = "")
    public boolean getEnabled()
    {
        return _enabled;
    }

    public void setEnabled( boolean _enabled )
    {
        this._enabled = _enabled;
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

    @XmlElement(name = "typeName", namespace = "")
    public String getTypeName()
    {
        return _typeName;
    }

    public void setTypeName( String _typeName )
    {
        this._typeName = _typeName;
    }
}
