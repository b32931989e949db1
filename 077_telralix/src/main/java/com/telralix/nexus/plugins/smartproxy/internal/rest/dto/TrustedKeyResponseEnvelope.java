/*
 * Root element trusted-key-response, wrapping a single TrustedKeyResponse under data.
 */
package com.telralix.nexus.plugins.smartproxy.internal.rest.dto;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.sonatype.nexus.rest.model.NexusResponse;

@XmlType( name = "trustedKeyResponseEnvelope", namespace = "" )
@XmlRootElement( name = "trusted-key-response", namespace = "" )
public class TrustedKeyResponseEnvelope
    extends NexusResponse
{
    private TrustedKeyResponse _data;

    public TrustedKeyResponseEnvelope()
    {
    }

    /**
     * The data element nests the id, description and certificate children of the key.
     */
    @XmlElement( name = "data", namespace = "" )
    public TrustedKeyResponse getData()
    {
        return _data;
    }

    public void setData( TrustedKeyResponse data )
    {
        this._data = data;
    }
}
