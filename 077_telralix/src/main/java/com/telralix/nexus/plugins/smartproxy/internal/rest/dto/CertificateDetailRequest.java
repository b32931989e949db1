package com.telralix.nexus.plugins.smartproxy.internal.rest.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element "certificate-detail-request": the PEM text of a certificate whose details are
 * asked for. Sent as it is, without a data envelope.
 */
@XmlType( name = "certificateDetailRequest", namespace = "" )
@XmlRootElement( name = "certificate-detail-request", namespace = "" )
public class CertificateDetailRequest
    implements Serializable
{
    private String _pem;

    public CertificateDetailRequest()
    {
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
