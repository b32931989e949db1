/*
 * Root element trusted-key-request, wrapping a single TrustedKeyRequest under data for one key
 * sent on its own.
 */
package com.telralix.nexus.plugins.smartproxy.internal.rest.dto;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.sonatype.nexus.rest.model.NexusResponse;

@XmlType( name = "trustedKeyRequestEnvelope", namespace = "" )
@XmlRootElement( name = "trusted-key-request", namespace = "" )
public class TrustedKeyRequestEnvelope
    extends NexusResponse
{
    private TrustedKeyRequest _data;

    public TrustedKeyRequestEnvelope()
    {
    }

    /**
     * When data is null, the data element is left out of the written XML.
     */
    @XmlElement( name = "data", namespace = "" )
    public TrustedKeyRequest getData()
    {
        return _data;
    }

    public void setData( TrustedKeyRequest data )
    {
        this._data = data;
    }
}
