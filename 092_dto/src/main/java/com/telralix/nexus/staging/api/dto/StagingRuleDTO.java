/*
 * Describes one rule by a name, type id, type name, enabled flag, resource URI and a list of
 * key/value properties. The properties list is created by its getter on first use, and addProperty
 * appends through that getter. The enabled flag can be read through either getEnabled or
 * isEnabled, which return the same field.
 */
package com.telralix.nexus.staging.api.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "stagingRule", namespace = "")
public class StagingRuleDTO
    implements Serializable
{

    private String name;

    private List<StagingRulePropertyDTO> properties;

    private String typeId;

    private boolean enabled;

    private String typeName;

    private String resourceURI;

    @XmlElement(name = "name", namespace = "")
    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    /**
     * Properties are written inside a single <properties> wrapper with one <stagingRuleProperty>
     * per entry. Two entries give
     * <properties><stagingRuleProperty>…</stagingRuleProperty><stagingRuleProperty>…</stagingRuleProperty></properties>.
     * Because this getter never returns null, the wrapper is present even when the list is empty.
     */
    @XmlElement(name = "stagingRuleProperty", namespace = "")
    @XmlElementWrapper(name = "properties", namespace = "")
    public List<StagingRulePropertyDTO> getProperties()
    {
        if ( properties == null )
        {
            properties = new ArrayList<StagingRulePropertyDTO>();
        }
        return properties;
    }

    /**
     * This stores the given list by reference. Passing null resets the field, and the next
     * getProperties or addProperty call replaces it with a new empty list.
     */
    public void setProperties( List<StagingRulePropertyDTO> properties )
    {
        this.properties = properties;
    }

    @XmlElement(name = "typeId", namespace = "")
    public String getTypeId()
    {
        return typeId;
    }

    public void setTypeId( String typeId )
    {
        this.typeId = typeId;
    }

    @XmlElement(name = "enabled", namespace = "")
    public boolean getEnabled()
    {
        return enabled;
    }

    public void setEnabled( boolean enabled )
    {
        this.enabled = enabled;
    }

    @XmlElement(name = "typeName", namespace = "")
    public String getTypeName()
    {
        return typeName;
    }

    public void setTypeName( String typeName )
    {
        this.typeName = typeName;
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

    public void addProperty( StagingRulePropertyDTO value )
    {
        getProperties().add( value );
    }

    public boolean isEnabled()
    {
        return enabled;
    }

}
