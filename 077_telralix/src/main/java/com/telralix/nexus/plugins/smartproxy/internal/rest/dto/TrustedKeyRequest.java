/*
 * Describes one trusted key as sent by a client: an id, a description and the certificate as a
 * single string. It is the element type of the trusted-keys list in SettingsRequest and the data
 * of TrustedKeyRequestEnvelope.
 */
package com.telralix.nexus.plugins.smartproxy.internal.rest.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "trusted-key", namespace = "" )
public class TrustedKeyRequest
    implements Serializable
{
    private String _id;

    /**
     * Plain text here, whereas TrustedKeyResponse carries a structured Certificate under the same
     * element name.
     */
    private String _certificate;

    private String _description;

    public TrustedKeyRequest()
    {
    }

    @XmlElement( name = "id", namespace = "" )
    public String getId()
    {
        return _id;
    }

    public void setId( String id )
    {
        this._id = id;
    }

    @XmlElement( name = "certificate", namespace = "" )
    public String getCertificate()
    {
        return _certificate;
    }

    public void setCertificate( String certificate )
    {
        this._certificate = certificate;
    }

    @XmlElement( name = "description", namespace = "" )
    public String getDescription()
    {
        return _description;
    }

    public void setDescription( String description )
    {
        this._description = description;
    }
}
