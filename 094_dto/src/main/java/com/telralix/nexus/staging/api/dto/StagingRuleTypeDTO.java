/*
 * Serializable JAXB bean for one staging rule type, holding four string values: resource URI, id,
 * name and description. Each value is read through an annotated getter and written through a plain
 * setter, and stays null until its setter runs; nothing is checked on the way in.
 */
package com.telralix.nexus.staging.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The unqualified type name stagingRuleType matches the element name the list response uses for
 * each of its entries.
 */
@XmlType( namespace = "", name = "stagingRuleType" )
public class StagingRuleTypeDTO
    implements Serializable
{
    /**
     * The resourceURI.
     */
    private String _resourceURI;

    /**
     * The id.
     */
    private String _id;

    /**
     * The name.
     */
    private String _name;

    /**
     * The description.
     */
    private String _description;

    /**
     * The resourceURI.
     *
     */
    @XmlElement( namespace = "", name = "resourceURI" )
    public String getResourceURI()
    {
        // XML element names come from these getter annotations, so the private underscored fields
        // never appear in the XML.
        return _resourceURI;
    }

    /**
     * The resourceURI.
     *
     */
    public void setResourceURI( String _resourceURI )
    {
        this._resourceURI = _resourceURI;
    }

    /**
     * The id.
     *
     */
    @XmlElement( namespace = "", name = "id" )
    public String getId()
    {
        return _id;
    }

    /**
     * The id.
     *
     */
    public void setId( String _id )
    {
        this._id = _id;
    }

    /**
     * The name.
     *
     */
    @XmlElement( namespace = "", name = "name" )
    public String getName()
    {
        return _name;
    }

    /**
     * The name.
     *
     */
    public void setName( String _name )
    {
        this._name = _name;
    }

    /**
     * The description.
     *
     */
    @XmlElement( namespace = "", name = "description" )
    public String getDescription()
    {
        return _description;
    }

    /**
     * The description.
     *
     */
    public void setDescription( String _description )
    {
        this._description = _description;
    }
}
