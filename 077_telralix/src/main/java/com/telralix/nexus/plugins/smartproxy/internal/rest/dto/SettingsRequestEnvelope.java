/*
 * Root element settings-request for XML bodies, wrapping one SettingsRequest under data.
 */
package com.telralix.nexus.plugins.smartproxy.internal.rest.dto;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.sonatype.nexus.rest.model.NexusResponse;

@XmlType( name = "settingsRequestEnvelope", namespace = "" )
@XmlRootElement( name = "settings-request", namespace = "" )
public class SettingsRequestEnvelope
    extends NexusResponse
{
    private SettingsRequest _data;

    public SettingsRequestEnvelope()
    {
    }

    /**
     * This data element carries the trusted-keys list alongside the inherited Settings fields.
     */
    @XmlElement( name = "data", namespace = "" )
    public SettingsRequest getData()
    {
        return _data;
    }

    public void setData( SettingsRequest data )
    {
        this._data = data;
    }
}
