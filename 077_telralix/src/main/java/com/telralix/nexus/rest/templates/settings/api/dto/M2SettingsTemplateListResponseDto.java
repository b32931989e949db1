/*
 * Holds one settings template entry for a list response as a serializable bean whose annotated
 * getters give JAXB the XML element names: readonly, id, resourceURI and downloadURI.
 */
package com.telralix.nexus.rest.templates.settings.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The empty namespace puts this type and its elements in no XML namespace.
 */
@XmlType(name = "m2SettingsTemplateListResponseDto", namespace = "")
public class M2SettingsTemplateListResponseDto implements Serializable
{

    /**
     * The status of this template, readonly or normal
     */
    private boolean _readonly;

    /**
     * The ID of this template.
     */
    private String _id;

    /**
     * The resource URI of this template.
     */
    private String _resourceURI;

    /**
     * The download URI of this template.
     */
    private String _downloadURI;

    /**
     * Being a primitive, the flag defaults to false and is always written, even if the setter is
     * never called.
     */
    @XmlElement( name = "readonly", namespace = "" )
    public boolean getReadonly()
    {
        return _readonly;
    }

    /**
     * JAXB pairs this unannotated setter with the annotated getter when reading XML back.
     */
    public void setReadonly( boolean readonly )
    {
       this._readonly = readonly;
    }

    /**
     * A null id is left out of the XML rather than written as an empty element.
     */
    @XmlElement( name = "id", namespace = "" )
    public String getId()
    {
        return _id;
    }

    public void setId( String id )
    {
        this._id = id;
    }

    @XmlElement( name = "resourceURI", namespace = "" )
    public String getResourceURI()
    {
        return _resourceURI;
    }

    public void setResourceURI( String resourceURI )
    {
        this._resourceURI = resourceURI;
    }

    /**
     * Like the other URI, this is stored and returned unchanged, with no check of its format.
     */
    @XmlElement( name = "downloadURI", namespace = "" )
    public String getDownloadURI()
    {
        return _downloadURI;
    }

    public void setDownloadURI( String downloadURI )
    {
        this._downloadURI = downloadURI;
    }

}
