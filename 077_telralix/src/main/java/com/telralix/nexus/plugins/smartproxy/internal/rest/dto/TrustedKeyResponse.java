/*
 * Returns one trusted key with its id, description and a nested Certificate holding fingerprint,
 * detail and PEM text. TrustedKeyResponseEnvelope holds one of these, and
 * TrustedKeysResponseEnvelope holds a list of them.
 */
package com.telralix.nexus.plugins.smartproxy.internal.rest.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "trusted-key", namespace = "" )
public class TrustedKeyResponse
    implements Serializable
{
    private String _description;

    private Certificate _certificate;

    private String _id;

    public TrustedKeyResponse()
    {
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

    /**
     * Unlike the string field in the request, this nests child elements.
     */
    @XmlElement( name = "certificate", namespace = "" )
    public Certificate getCertificate()
    {
        return _certificate;
    }

    public void setCertificate( Certificate certificate )
    {
        this._certificate = certificate;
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
}
