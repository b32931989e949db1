/*
 * Summary of one settings template: its id, download and resource URIs and a read-only flag, held
 * as serializable bean properties bound by JAXB, which the full template type extends.
 */
package com.telralix.nexus.rest.templates.settings.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType( name="m2SettingsTemplateListResponseDto", namespace = "" )
public class M2SettingsTemplateListResponseDto
    implements Serializable
{

    private String _id;

    private String _downloadURI;

    private String _resourceURI;

    /**
     * Primitive, so it reads as false until set.
     */
    private boolean _readonly;

    @XmlElement( name = "id", namespace = "" )
    public String getId()
    {
        return _id;
    }

    public void setId( String id )
    {
        this._id = id;
    }

    @XmlElement( name = "downloadURI", namespace = "" )
    public String getDownloadURI()
    {
        return _downloadURI;
    }

    public void setDownloadURI( String downloadURI )
    {
        this._downloadURI = downloadURI;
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
     * The annotation sits on this get-style accessor, so JAXB writes the flag as the readonly
     * element.
     */
    @XmlElement( name = "readonly", namespace = "" )
    public boolean getReadonly()
    {
        return _readonly;
    }

    /**
     * Returns the same field as getReadonly, in the is-form that bean-style callers expect.
     */
    public boolean isReadonly()
    {
        return _readonly;
    }

    public void setReadonly( boolean readonly )
    {
        this._readonly = readonly;
    }


}
