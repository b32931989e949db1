/*
 * Root element trusted-keys-response for a list of TrustedKeyResponse entries, written as one data
 * wrapper that holds a trusted-key element per entry. The list can be set whole, or built one
 * entry at a time with addData.
 */
package com.telralix.nexus.plugins.smartproxy.internal.rest.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.sonatype.nexus.rest.model.NexusResponse;

@XmlType( name = "trustedKeysResponseEnvelope", namespace = "" )
@XmlRootElement( name = "trusted-keys-response", namespace = "" )
public class TrustedKeysResponseEnvelope
    extends NexusResponse
{
    private List<TrustedKeyResponse> _data;

    public TrustedKeysResponseEnvelope()
    {
    }

    @XmlElement( name = "trusted-key", namespace = "" )
    @XmlElementWrapper( name = "data", namespace = "" )
    public List<TrustedKeyResponse> getData()
    {
        return _data;
    }

    public void setData( List<TrustedKeyResponse> data )
    {
        this._data = data;
    }

    /**
     * Creates the list on first use, so one call on a null list gives a list of one entry. A list
     * passed to setData is appended to directly, so it must be modifiable, and duplicates or null
     * entries are accepted.
     */
    public void addData( TrustedKeyResponse data )
    {
        if ( this._data == null )
        {
            this._data = new ArrayList<TrustedKeyResponse>();
        }
        this._data.add( data );
    }
}
