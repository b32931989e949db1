/*
 * Holds the three text fields of a certificate (a fingerprint, a detail text and a PEM string) as
 * a JAXB-mapped bean. Settings, PublishSubscribeResponse and TrustedKeyResponse nest it as a child
 * element.
 */
package com.telralix.nexus.plugins.smartproxy.internal.rest.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The empty namespace keeps every element unqualified. JAXB maps the annotated getters, and the
 * no-argument constructor lets it build instances when reading XML.
 */
@XmlType( name = "certificate", namespace = "" )
public class Certificate
    implements Serializable
{
    private String _fingerprint;

    private String _detail;

    private String _pem;

    public Certificate()
    {
    }

    @XmlElement( name = "fingerprint", namespace = "" )
    public String getFingerprint()
    {
        return _fingerprint;
    }

    public void setFingerprint( String fingerprint )
    {
        this._fingerprint = fingerprint;
    }

    @XmlElement( name = "detail", namespace = "" )
    public String getDetail()
    {
        return _detail;
    }

    public void setDetail( String detail )
    {
        this._detail = detail;
    }

    @XmlElement( name = "pem", namespace = "" )
    public String getPem()
    {
        return _pem;
    }

    public void setPem( String pem )
    {
        this._pem = pem;
    }
}
